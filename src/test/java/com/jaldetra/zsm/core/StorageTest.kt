package com.jaldetra.zsm.core

import com.jaldetra.zsm.application
import com.jaldetra.zsm.await
import com.jaldetra.zsm.awaitFlag
import com.jaldetra.zsm.config
import com.jaldetra.zsm.crypto.CryptoClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = application()

    @After
    fun detectAgain() {
        SecureStorageFactory.forceEncryptedStorage = null
        SecureStorageFactory.requireHardwareBackedKeystore = false
    }

    private fun memory(zsm: ZSMClientBase, id: UUID) = await<MemoryStorage> { done -> MemoryStorage.get(zsm, id) { s, _ -> done(s) } }

    @Test
    fun withoutEncryptedStorageTheFactoryGivesMemoryAndCryptoClientRefuses() {
        SecureStorageFactory.forceEncryptedStorage = false
        val client = CryptoClient(app, config())

        val storage = await<StorageBase> { done -> SecureStorageFactory.getStorage(client, UUID.randomUUID()) { s, _ -> done(s) } }

        assertTrue(storage is MemoryStorage)
        assertEquals("CryptoClient requires EncryptedStorage", awaitFlag { client.generateKey(it) }.error?.message)
    }

    @Test
    fun aRequiredHardwareKeystoreIsNotMetByASoftwareOne() {
        assertTrue(SecureStorageFactory.useEncryptedStorage)

        SecureStorageFactory.requireHardwareBackedKeystore = true

        assertFalse(SecureStorageFactory.useEncryptedStorage)
    }

    @Test
    fun memoryStorageKeepsKeysetAndIdentityUntilFactoryReset() {
        val zsm = ZSMClientBase(app, config())
        val id = UUID.randomUUID()
        val storage = memory(zsm, id)
        storage.keyset = byteArrayOf(1)
        storage.identityId = "identity"
        storage.webauthnCredential = byteArrayOf(2)

        storage.clearCredentials()

        assertArrayEquals(byteArrayOf(1), storage.keyset)
        assertEquals("identity", storage.identityId)
        assertNull(storage.webauthnCredential)
        assertTrue(MemoryStorage.hasCryptographicKey(app, id))

        storage.factoryReset()

        assertNull(storage.keyset)
        assertNull(storage.identityId)
        assertFalse(MemoryStorage.hasCryptographicKey(app, id))
        assertNotEquals(storage.credentials.installationId, memory(zsm, id).credentials.installationId)
    }

    @Test
    fun configIdentityWinsOverTheStoredOne() {
        val config = config()
        val storage = EncryptedStorage(ZSMClientBase(app, config), UUID.randomUUID())
        storage.identityId = "stored"

        config.identityId = "from-config"
        val withConfig = storage.identityId
        config.identityId = null

        assertEquals("from-config", withConfig)
        assertEquals("from-config", storage.identityId)
    }

    @Test
    fun installationIdIsStableNewAfterResetAndTheFirstAgainAfterFactoryReset() {
        val storage = EncryptedStorage(ZSMClientBase(app, config()), UUID.randomUUID())
        val first = storage.installationId

        assertEquals(first, storage.installationId)
        storage.reset()
        assertNotEquals(first, storage.installationId)
        storage.factoryReset()
        assertEquals(first, storage.installationId)
    }

    @Test
    fun registryFindsClientsWhateverTheCaseAndRefusesBlankIds() {
        val client = ZSMClientBase(app, config())
        ZSMInstanceRegistry.clearAllClients()

        ZSMInstanceRegistry.registerClient(client, "Install-ABC")
        ZSMInstanceRegistry.registerClient(client, "  ")

        assertEquals(1, ZSMInstanceRegistry.getRegisteredClientCount())
        assertSame(client, ZSMInstanceRegistry.getClientForInstallationId("install-abc"))
        assertNull(ZSMInstanceRegistry.getClientForInstallationId("install-abd"))
        assertNull(ZSMInstanceRegistry.getClientForInstallationId(""))
    }
}
