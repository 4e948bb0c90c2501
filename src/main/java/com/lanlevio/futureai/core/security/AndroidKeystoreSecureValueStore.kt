/*
 * Keeps secret values encrypted in SharedPreferences. putString and getString both get the single
 * key through secretKey, which creates it on first use and returns the stored one afterwards.
 * putString encrypts, joins the IV and the ciphertext, and commits. getString reverses those
 * steps. Any exception along the way becomes false or null instead of propagating. contains and
 * remove act only on the stored entries and never touch the key.
 */
package com.lanlevio.futureai.core.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 用 Android Keystore 加密保存敏感值：每个值以 AES-GCM 加密，密钥只存在于 "AndroidKeyStore" 中；
 * 密文与 IV 以 Base64 形式（"iv:ciphertext"）保存在私有 SharedPreferences [prefsName] 里。
 * 密钥丢失或密文损坏时 getString 返回 null。
 */
class AndroidKeystoreSecureValueStore(context: Context, prefsName: String) : SecureValueStore {
    private val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    /**
     * The alias is derived from prefsName, so stores with different names use separate keys.
     */
    private val keyAlias = "$prefsName.aes_gcm"

    override fun getString(key: String): String? = runCatching {
        // A missing entry returns null from getString directly, before any Keystore access.
        val stored = prefs.getString(key, null) ?: return null
        // An entry with no ':' splits into one part, so the destructuring throws and runCatching
        // turns that into null.
        val (iv, data) = stored.split(':', limit = 2).map { Base64.decode(it, Base64.NO_WRAP) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // GCM verifies the tag in doFinal, so an altered entry throws there and getString returns
        // null.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(TAG_BITS, iv))
        String(cipher.doFinal(data), Charsets.UTF_8)
    }.getOrNull()

    override fun putString(key: String, plainText: String): Boolean = runCatching {
        // The Keystore key picks a fresh random IV for each encryption.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val data = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        val stored = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(data, Base64.NO_WRAP)
        // commit() reports whether the value reached the disk.
        prefs.edit().putString(key, stored).commit()
    }.getOrDefault(false)

    override fun contains(key: String): Boolean = prefs.contains(key)

    override fun remove(key: String): Boolean = prefs.edit().remove(key).commit()

    /** 读取 Keystore 中的密钥，第一次使用时生成。 */
    @Synchronized
    private fun secretKey(): SecretKey {
        // load(null) initialises the provider-backed store, which needs no stream or password.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        generator.init(
            KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Passed explicitly only when decrypting; encryption uses the cipher's default tag length.
         */
        const val TAG_BITS = 128
    }
}
