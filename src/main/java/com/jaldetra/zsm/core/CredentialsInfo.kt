/*
 * Holds installation, consumer and application IDs, a description, public key bytes, and an
 * optional environment and identity.
 */
package com.jaldetra.zsm.core

data class CredentialsInfo (
    val installationId: String,
    val description: String,
    val consumerId: String,
    val applicationId: String,
    val environment: String?,
    val publicKey: ByteArray,
    val identityId: String? = null
)
