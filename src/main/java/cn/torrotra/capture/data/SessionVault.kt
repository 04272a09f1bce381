/*
 * Persists per-origin session cookies in private SharedPreferences, sealed by SessionCipher with
 * an AES key held in the Android Keystore. Every method first normalizes the origin with
 * httpsOrigin, and the preference key is the SHA-256 hex digest of that normalized origin. All
 * three public methods are synchronized on the vault.
 */
package cn.torrotra.capture.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class SessionVault(context: Context) : SessionStore {
  private val preferences =
    context.applicationContext.getSharedPreferences("capture_sessions", Context.MODE_PRIVATE)
  private val alias = "world3d_capture_session_v1"

  @Synchronized
  override fun get(origin: String): String? {
    val normalized = httpsOrigin(origin)
    val stored = preferences.getString(normalized.key(), null) ?: return null
    return try {
      SessionCipher.open(stored, normalized, encryptionKey()).also { require(SESSION_COOKIE.matches(it)) }
    } catch (exception: Exception) {
      // Unreadable or invalid entries are dropped.
      clear(normalized)
      null
    }
  }

  @Synchronized
  override fun put(origin: String, cookie: String) {
    val normalized = httpsOrigin(origin)
    // The cookie is matched against SESSION_COOKIE before sealing, and get matches it again after
    // opening.
    require(SESSION_COOKIE.matches(cookie)) { "会话令牌无效" }
    val stored = SessionCipher.seal(cookie, normalized, encryptionKey())
    // commit writes synchronously and returns false on failure, which check turns into an
    // IllegalStateException.
    check(preferences.edit().putString(normalized.key(), stored).commit()) { "登录会话保存失败，请重试" }
  }

  @Synchronized
  override fun clear(origin: String) {
    check(preferences.edit().remove(httpsOrigin(origin).key()).commit()) { "登录会话清理失败，请重试" }
  }

  private fun String.key() = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8)).hex()

  private fun encryptionKey(): SecretKey {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(alias, null) as? SecretKey)?.let { return it }
    return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
      .apply {
        init(
          KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        )
      }
      .generateKey()
  }
}
