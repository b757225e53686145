package com.jaldetra.zsm.utils

import com.jaldetra.zsm.application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeystoreTest {
    private val app = application()

    @Test
    fun secretStorageStoresRetrievesAndDeletes() {
        val storage = KeystoreSecretStorage(app)

        assertTrue(storage.storeKey("alias", byteArrayOf(1, 2, 3)))
        assertArrayEquals(byteArrayOf(1, 2, 3), KeystoreSecretStorage(app).retrieveKey("alias"))
        assertTrue(storage.keyExists("alias"))
        assertTrue(storage.deleteKey("alias"))
        assertNull(storage.retrieveKey("alias"))
        assertFalse(storage.keyExists("alias"))
    }

    @Test
    fun transactionSavesGetsUpdatesRemovesAndFlushes() {
        val transaction = KeystoreTransaction(app)

        transaction.save("pin", "1234")
        assertEquals("1234", transaction.get("pin"))
        assertThrows(IllegalAccessException::class.java) { transaction.save("pin", "0000") }
        transaction.save("pin", "0000", failIfExists = false)
        assertEquals("0000", transaction.get("pin"))
        assertEquals("5678", transaction.update("pin", "5678"))
        assertTrue(transaction.remove("pin"))
        assertNull(transaction.get("pin"))
        assertFalse(transaction.remove("pin"))

        transaction.save("a", "1")
        transaction.save("b", "2")
        assertTrue(transaction.flush())
        assertNull(transaction.get("a"))
        assertNull(transaction.get("b"))
    }

    @Test
    fun aNewTransactionKeepsAndFlushesTheAliasesSavedBefore() {
        KeystoreTransaction(app).save("a", "1")
        KeystoreTransaction(app).save("b", "2")

        assertTrue(KeystoreTransaction(app).flush())

        assertNull(KeystoreTransaction(app).get("a"))
        assertNull(KeystoreTransaction(app).get("b"))
    }
}
