/*
 * Stores string values in a private SharedPreferences file, each encrypted through KeystoreHelper
 * and saved as JSON holding alias, data and iv. A comma-joined index of saved keys is itself
 * stored encrypted under KEYSTORE_INDEX and reloaded on construction, so flush can delete every
 * indexed entry. Saving or removing a key rewrites that index through overwrite, which calls save
 * again.
 */
package com.jaldetra.zsm.utils

import android.app.Application
import android.content.SharedPreferences
import org.json.JSONObject

class KeystoreTransaction(private var application: Application) {
    private val SP_NAME = "__encrypted_data"
    private val TOC_KEY = "KEYSTORE_INDEX"
    private val sp: SharedPreferences by lazy { application.getSharedPreferences(SP_NAME, Application.MODE_PRIVATE) }
    /**
     * Read back from the stored index, so flush also removes aliases saved by earlier instances.
     */
    private var TOC = mutableSetOf<String>()

    /**
     * Loading the index goes through get, so if it cannot be decrypted, get calls flush.
     */
    init {
        get(TOC_KEY)?.let { TOC.addAll(it.split(",")) }
    }

    fun flush(): Boolean {
        try {
            // Each key leaves the set before remove runs, so remove finds it missing and does not
            // rewrite the index for every deletion.
            while (TOC.isNotEmpty()) {
                val key = TOC.elementAt(0)
                TOC.remove(key)
                remove(key)
            }
            TOC.removeAll { it.isNotBlank() }
            remove(TOC_KEY)
        } catch (err: StackOverflowError) {
            throw StackOverflowError("Invalid Store Index addressed while emptying keystore! Details:\n" + err)
        }
        return true
    }

    public fun get(alias: String): String? {
        // A key that is not stored returns null and leaves the index unchanged.
        val raw = sp.getString(alias, null) ?: return null
        val json = JSONObject(raw)
        val alias = json.getString("alias")
        val iv = json.getString("iv")
        val data = json.getString("data")
        val toDecrypt= DecryptionSecret(alias, data, iv)
        return try {
            KeystoreHelper.decrypt(toDecrypt).data
        } catch (err: Exception) {
            flush()
            null
        }
    }

    public fun contains(key: String): Boolean {
        return get(key) != null
    }

    public fun save(key: String, value: String, failIfExists: Boolean = true): DecryptionSecret {
        // An existing stored key throws only when failIfExists is true; overwrite passes false.
        if (failIfExists && sp.contains(key)) throw IllegalAccessException("The KeyStore alias '$key' already exists, and therefore cannot be saved to!")

        //Add to index
        if (!TOC.contains(key)){
            TOC.add(key)
            // The key != TOC_KEY check stops the index from being rewritten while the index itself
            // is being saved.
            if (key != TOC_KEY) overwrite(TOC_KEY, TOC.joinToString(","))
        }

        val encrypted = KeystoreHelper.encrypt(EncryptionSecret(key, value))

        val json = JSONObject()
        json.put("alias", encrypted.alias)
        json.put("data", encrypted.data)
        json.put("iv", encrypted.iv)

        // The returned value is the encrypted secret, not the plain text.
        sp.edit().putString(key, json.toString()).apply()
        return encrypted
    }

    public fun remove(key: String): Boolean {
        sp.edit().remove(key).apply()

        //Remove from Index
        val keyPos = TOC.indexOf(key)
        if (keyPos != -1) {
            TOC.remove(key)
            if (key != TOC_KEY) overwrite(TOC_KEY, TOC.joinToString(","))
            return true
        }

        return false
    }

    public fun overwrite(key: String, value: String): String? {
        save(key, value, false)
        return get(key)
    }

    public fun update(key: String, value: String): String? {
        // Writes only when the decrypted current value differs, so saving an unchanged value skips
        // re-encryption.
        if (get(key) != value) overwrite(key, value)
        return get(key)
    }
}
