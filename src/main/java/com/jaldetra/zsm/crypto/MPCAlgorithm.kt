/*
 * Assigns each algorithm an integer code and looks up constants by name, with a fallback default.
 */
package com.jaldetra.zsm.crypto

enum class MPCAlgorithm(val value: Int) {
    ECDSAP256(0x10),
    RSA2048(0x20),
    RSA3072(0x21),
    RSA4096(0x22),
    AES128ECB(0x30),
    AES128CTR(0x31);

    companion object {
        fun fromStringOrDefault(name: String?, default: MPCAlgorithm = ECDSAP256): MPCAlgorithm {
            return try {
                // Case is ignored, so "rsa2048" gives RSA2048, while a null or unmatched name
                // gives default.
                values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: default
            } catch (e: Exception) {
                default
            }
        }
    }
}
