/*
 * Stands in for the device's "AndroidKeyStore" JCA provider (the hardware-backed Android Keystore),
 * which Robolectric does not have. It keeps keys in memory for the life of the process: a KeyStore
 * of that name and an AES KeyGenerator that takes a KeyGenParameterSpec and stores the new key under
 * the spec's alias. The keys are plain AES keys, so the JDK's own AES/GCM cipher encrypts with them.
 * Tests and the start command call AndroidKeyStoreStandIn.install() before the activity starts.
 */
package com.lanlevio.futureai.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /** Registers a fresh provider (with no keys) under the name "AndroidKeyStore". */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
        /**
         * Keys live only in this provider instance, so they are lost at process exit or on the
         * next install(), unlike the device keystore, which keeps keys across restarts.
         */
        private val secretKeys = ConcurrentHashMap<String, SecretKey>()

        init {
            putService(StandInService(this, "KeyStore", NAME) { InMemoryKeyStoreSpi(secretKeys) })
            putService(StandInService(this, "KeyGenerator", "AES") { AesKeyGeneratorSpi(secretKeys) })
        }
    }

    private class StandInService(
        provider: Provider,
        type: String,
        algorithm: String,
        private val create: () -> Any
    ) : Provider.Service(provider, type, algorithm, StandInService::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class InMemoryKeyStoreSpi(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded key entries are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificate entries are not supported")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private class AesKeyGeneratorSpi(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            // Only the key size and alias are read from the spec. Block modes, paddings and
            // purposes are ignored, whereas the Android Keystore limits a key to them when it is
            // used.
            val keySize = spec.keySize.takeIf { it > 0 } ?: 256
            val key = KeyGenerator.getInstance("AES").apply { init(keySize) }.generateKey()
            keys[spec.keystoreAlias] = key
            return key
        }
    }
}
