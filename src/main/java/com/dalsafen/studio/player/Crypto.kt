/*
 * Wraps the JCA primitives the player uses: SHA-256 hashing with hex formatting, HKDF-SHA256 key
 * derivation, and ChaCha20-Poly1305 sealing and opening. seal and open are inverses that share one
 * byte layout, nonce first, and both bind the same associated data, so callers must pass identical
 * aad on each side.
 */
package com.dalsafen.studio.player

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Symmetric primitives this player needs. */
object Crypto {
    fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Writes two lowercase digits per byte, so a 32-byte digest gives 64 characters.
     */
    fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }

    /** HKDF-SHA256 (RFC 5869): extract, then expand to [length] bytes. */
    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // An empty salt stands for 32 zero bytes (RFC 5869); the JCA refuses an empty key.
        mac.init(SecretKeySpec(salt.takeIf { it.isNotEmpty() } ?: ByteArray(32), "HmacSHA256"))
        // The extract step: the pseudorandom key is the HMAC of ikm keyed by salt.
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArrayOutputStream()
        var previous = ByteArray(0)
        var counter = 1
        while (out.size() < length) {
            // Each block is HMAC(prk, previous block + info + counter), with the counter starting
            // at 1 and an empty previous block the first time.
            mac.update(previous); mac.update(info); mac.update(counter.toByte())
            previous = mac.doFinal(); out.write(previous); counter++
        }
        // For example, a length of 42 needs two 32-byte blocks, and the 64 bytes are cut to 42.
        return out.toByteArray().copyOf(length)
    }

    /** ChaCha20-Poly1305; output is nonce (12) + ciphertext + tag. */
    fun seal(key: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray {
        // A fresh random 12-byte nonce is made on each call and prepended to the output, so open
        // can recover it.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("ChaCha20/Poly1305/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "ChaCha20"),
            IvParameterSpec(nonce)
        )
        cipher.updateAAD(aad)
        return nonce + cipher.doFinal(plaintext)
    }

    fun open(key: ByteArray, combined: ByteArray, aad: ByteArray): ByteArray? = try {
        val cipher = Cipher.getInstance("ChaCha20/Poly1305/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "ChaCha20"),
            IvParameterSpec(combined.copyOfRange(0, 12))
        )
        cipher.updateAAD(aad)
        // Decrypts everything after the 12-byte nonce, and doFinal checks the trailing tag.
        cipher.doFinal(combined, 12, combined.size - 12)
    } catch (e: Exception) {
        // A wrong key, altered bytes, mismatched aad or input shorter than the nonce all end here
        // as null.
        null
    }
}
