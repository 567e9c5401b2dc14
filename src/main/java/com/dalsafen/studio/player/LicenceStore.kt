/*
 * Keeps this device's licence state in a private preferences file and decides whether the device
 * may run. Activation data and a signed statement are stored as plain entries. isLicensed joins
 * the activation check with verify, which checks the statement's Ed25519 signature, parses its
 * JSON claims and matches the machine, and then compares validUntil with the clock.
 */
package com.dalsafen.studio.player

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

class LicenceStore(context: Context) {
    /**
     * Every property reads and writes this one store, and each setter applies its own edit, so
     * values last across restarts.
     */
    private val prefs = context.getSharedPreferences("licence", Context.MODE_PRIVATE)

    /** The activation secret. Empty until the device is activated. */
    var secret: String
        get() = prefs.getString("secret", "") ?: ""
        set(value) = prefs.edit { putString("secret", value) }

    var lanKey: String
        get() = prefs.getString("lanKey", "") ?: ""
        set(value) = prefs.edit { putString("lanKey", value) }

    var orgName: String
        get() = prefs.getString("orgName", "") ?: ""
        set(value) = prefs.edit { putString("orgName", value) }

    /** The signed statement that licences this device. Empty if none. */
    var statement: String
        get() = prefs.getString("statement", "") ?: ""
        set(value) = prefs.edit { putString("statement", value) }

    var revoked: Boolean
        get() = prefs.getBoolean("revoked", false)
        set(value) = prefs.edit { putBoolean("revoked", value) }

    /**
     * A true revoked flag keeps the device inactive even while a secret is still stored.
     */
    val isActivated: Boolean get() = secret.isNotEmpty() && !revoked

    /**
     * Removes every key, revoked included, so all getters fall back to their empty or false
     * defaults.
     */
    fun clear() = prefs.edit { clear() }

    /**
     * Whether this device is activated and holds a valid signed statement for [machine]
     * whose validUntil hasn't passed. The expires claim isn't checked. A missing, tampered
     * or revoked statement is not licensed.
     */
    fun isLicensed(machine: String): Boolean {
        if (!isActivated) return false
        // An empty or malformed stored statement makes verify return null, so the device is not
        // licensed.
        val claims = verify(statement, machine) ?: return false
        // Milliseconds are cut to whole seconds before a strict comparison: with validUntil 1000,
        // a clock of 999_999 ms gives 999 and passes, while 1_000_000 ms gives 1000 and fails.
        return System.currentTimeMillis() / 1000 < claims.validUntil
    }

    companion object {
        // The Ed25519 public key that licence statements are verified against.
        const val PUBLIC_KEY = "QNbVw/1mHAMUxBEmvt3stc/lbGu21g+6EiJv2A1OfnY="

        /**
         * Verify [statement] is genuinely signed, is for [machine], and hasn't been
         * tampered with. Returns its claims, or null. The expiry is not checked here.
         */
        fun verify(statement: String, machine: String): LicenceClaims? = try {
            val parts = statement.split(".")
            // The statement must be exactly payload.signature; a string with no dot or with two
            // dots fails here.
            require(parts.size == 2)
            val payload = Base64.decode(parts[0], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            val signature = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

            // init(false, ...) sets the signer up for verification.
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(Base64.decode(PUBLIC_KEY, Base64.DEFAULT), 0))
            verifier.update(payload, 0, payload.size)
            require(verifier.verifySignature(signature)) // tampered with or forged -> reject

            val data = JSONObject(String(payload, Charsets.UTF_8))
            // A missing m, o, i or u throws and ends in null; on and s fall back to an empty
            // string and 0.
            val claims = LicenceClaims(
                machine = data.getString("m"),
                org = data.getString("o"),
                orgName = data.optString("on"),
                seats = data.optInt("s"),
                expires = if (data.isNull("x")) null else data.getLong("x"),
                issued = data.getLong("i"),
                validUntil = data.getLong("u"),
            )
            if (claims.machine != machine) null else claims // issued to another device -> reject
        } catch (e: Exception) {
            null
        }
    }
}
