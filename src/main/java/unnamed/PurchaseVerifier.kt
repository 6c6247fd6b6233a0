/*
 * Runs the purchase sign-in. verify(json, …) encodes a LoginRequest, posts it through
 * PurchaseBackend.login, decodes the LoginResponse, and checks the returned token against the
 * session's PurchaseKeys through the JWT verify extension. Each failure leaves as a
 * PurchaseVerificationException whose code names the step that failed: network, decoding, refusal,
 * device id or signature. The byte-level verify returns false, rather than throwing, for a missing
 * key or a signature error. keysFor pairs a device id with this build's key.
 */
package unnamed

import com.android.billingclient.api.Purchase
import com.auth0.android.jwt.DecodeException
import com.auth0.android.jwt.JWT
import dralalio.launcher.backend.PurchaseBackend
import dralalio.launcher.backend.model.common.LoginRequest
import dralalio.launcher.backend.model.common.LoginResponse
import dralalio.launcher.backend.model.common.PurchaseType
import dralalio.launcher.util.DeviceIdException
import dralalio.launcher.util.PurchaseVerificationException
import dralalio.launcher.util.SignatureInvalidException
import dralalio.launcher.util.verify
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.PublicKey
import java.security.Signature
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Signs a store purchase in with the purchase backend, which answers with a token (a JWT signed
 * by the backend), and checks such tokens.
 */
object PurchaseVerifier {

    /**
     * The backend's public key, which its tokens are signed against. This build carries no key,
     * so no token passes the signature check.
     */
    private val backendKey: PublicKey? = null

    /**
     * What a token is checked against: this device's id and the key of the token's signer (none
     * means no signature holds).
     */
    class PurchaseKeys(val deviceId: String, private val key: PublicKey?) {
        fun getKey(): PublicKey? = key
    }

    /** The keys of this build for the device [deviceId]. */
    fun keysFor(deviceId: String) = PurchaseKeys(deviceId, backendKey)

    /** Whether [signature] is an RS256 (SHA-256 with RSA) signature of [data] by [key]. */
    fun verify(key: PublicKey?, data: ByteArray, signature: ByteArray): Boolean {
        // Returns before any signature work, so a null key never reaches initVerify.
        if (key == null) return false
        return try {
            // A fresh Signature is made per call, because a Signature object keeps state between
            // initVerify and verify.
            Signature.getInstance("SHA256withRSA").run {
                initVerify(key)
                update(data)
                verify(signature)
            }
        } catch (e: GeneralSecurityException) {
            false
        }
    }

    /**
     * Posts a LoginRequest for [purchase] to the backend and checks the token it answers with.
     * Returns the token to be stored; [oldToken] is the one stored before, if any.
     * @throws PurchaseVerificationException when the backend is not reached, refuses, or its token
     * does not hold
     */
    fun verify(
        json: Json,
        backend: PurchaseBackend,
        purchase: Purchase,
        purchaseType: PurchaseType,
        oldToken: String?,
        session: SignedPurchaseStore.Session
    ): String {
        // Only the purchase's first SKU is sent, together with the device id and the previously
        // stored token.
        val request = LoginRequest(purchase.purchaseToken, purchaseType, purchase.skus[0], session.deviceId, oldToken)
        val answer = try {
            backend.login(json.encodeToString(LoginRequest.serializer(), request))
        } catch (e: IOException) {
            throw PurchaseVerificationException(PurchaseVerificationException.NETWORK_ERROR, purchase, e)
        }
        val response = try {
            json.decodeFromString(LoginResponse.serializer(), answer)
        } catch (e: SerializationException) {
            throw PurchaseVerificationException(PurchaseVerificationException.FAILED, purchase, e)
        }
        val token = response.signInToken
        // An error field counts as a refusal even when a token comes with it, and so does a
        // response with no token.
        if (response.err != null || token == null) {
            throw PurchaseVerificationException(PurchaseVerificationException.REFUSED, purchase,
                IllegalStateException("Backend refused: ${response.err}"))
        }
        try {
            // Only the three exception types below are mapped to codes; any other exception passes
            // through.
            JWT(token).verify(session.purchaseKeys)
        } catch (e: DeviceIdException) {
            throw PurchaseVerificationException(PurchaseVerificationException.DEVICE_ID_MISMATCH, purchase, e)
        } catch (e: SignatureInvalidException) {
            throw PurchaseVerificationException(PurchaseVerificationException.TOKEN_INVALID, purchase, e)
        } catch (e: DecodeException) {
            throw PurchaseVerificationException(PurchaseVerificationException.TOKEN_INVALID, purchase, e)
        }
        // Returns the raw token string rather than the parsed JWT, in the form the jwt column
        // holds.
        return token
    }
}
