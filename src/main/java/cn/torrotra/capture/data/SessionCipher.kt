/*
 * Encrypts and decrypts a session cookie with AES-GCM, storing Base64 IV and Base64 ciphertext
 * joined by a colon.
 */
package cn.torrotra.capture.data

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object SessionCipher {
  // The origin is bound as associated data, so a sealed cookie only opens for the same origin.
  fun seal(cookie: String, origin: String, key: SecretKey): String {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key)
    cipher.updateAAD(origin.toByteArray(Charsets.UTF_8))
    // No IV is given to init, so the cipher picks one, and it must be kept beside the ciphertext
    // for open.
    val vector = Base64.getEncoder().encodeToString(cipher.iv)
    val ciphertext = Base64.getEncoder().encodeToString(cipher.doFinal(cookie.toByteArray(Charsets.UTF_8)))
    return "$vector:$ciphertext"
  }

  fun open(stored: String, origin: String, key: SecretKey): String {
    // Standard Base64 never contains a colon, so a well-formed value splits into exactly two
    // parts.
    val parts = stored.split(':')
    require(parts.size == 2) { "加密会话格式无效" }
    val vector = Base64.getDecoder().decode(parts[0])
    require(vector.size == 12) { "加密会话参数无效" }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, vector))
    cipher.updateAAD(origin.toByteArray(Charsets.UTF_8))
    // A wrong origin, key or altered text makes doFinal throw instead of returning data.
    return cipher.doFinal(Base64.getDecoder().decode(parts[1])).toString(Charsets.UTF_8)
  }
}
