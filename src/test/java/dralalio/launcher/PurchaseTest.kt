/*
 * Drives the purchase model and Pro screen under Robolectric with self-made RS256 tokens. It
 * checks that entitlements stay off without a store, and that JWT.verify rejects tokens for
 * another device, issuer or key. It also checks that re-verification starts once a token has used
 * more than 80 % of its lifetime, and how login and vote messages serialize. token signs a JSON
 * header and payload with an RSA pair, and purchase wraps a token in a billing-library Purchase
 * whose order id and token mirror a stored PurchaseRecord. Database writes go through io, and
 * waits on listeners go through TestSupport.waitFor.
 */
package dralalio.launcher

import android.util.SparseIntArray
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.auth0.android.jwt.JWT
import dralalio.launcher.backend.model.common.GetVotesForPostResponse
import dralalio.launcher.backend.model.common.LoginRequest
import dralalio.launcher.backend.model.common.LoginResponse
import dralalio.launcher.backend.model.common.PurchaseType
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.DeviceIdException
import dralalio.launcher.util.PurchaseVerificationException
import dralalio.launcher.util.SignatureInvalidException
import dralalio.launcher.util.verify
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.ProductType
import unnamed.PurchaseModel
import unnamed.PurchaseRecord
import unnamed.PurchaseVerifier
import unnamed.SignedPurchaseStore
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val mvm get() = TestSupport.mainViewModel
    private val model get() = mvm.purchaseModel
    /**
     * A 2048-bit RSA pair made with the test instance; JUnit builds one instance per test method,
     * so each test signs with its own key.
     */
    private val key: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    /**
     * Read anew on every access, so each use calls SignedPurchaseStore.initSession again with the
     * model's context and prefs.
     */
    private val deviceId get() = SignedPurchaseStore.initSession(mvm.context, mvm.prefs).deviceId
    /**
     * Seconds since the epoch, the unit of the JWT iat and exp claims.
     */
    private val now get() = System.currentTimeMillis() / 1000

    /** A backend-style RS256 token, signed with [signer]. */
    private fun token(did: String = deviceId, iss: String = "launcher-backend", iat: Long = now - 10, exp: Long = now + 1000,
                      signer: KeyPair = key): String {
        // JWT segments use URL-safe Base64 without '=' padding.
        fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        val body = b64("""{"alg":"RS256","typ":"JWT"}""".toByteArray()) + "." +
                b64("""{"did":"$did","iss":"$iss","iat":$iat,"exp":$exp}""".toByteArray())
        // SHA256withRSA over "header.payload" is the RS256 signature; passing another signer gives
        // a well-formed token that the expected public key does not match.
        val sig = Signature.getInstance("SHA256withRSA").run { initSign(signer.private); update(body.toByteArray()); sign() }
        return body + "." + b64(sig)
    }

    /**
     * The token is both purchaseToken and, after "GPA.", the orderId, the same pairing the tests
     * give each PurchaseRecord.
     */
    private fun purchase(token: String) = Purchase("""{"orderId":"GPA.$token","packageName":"dralalio.launcher",""" +
            """"productId":"android.test.purchased","purchaseTime":5,"purchaseState":0,"purchaseToken":"$token","acknowledged":true}""", "sig")

    /**
     * Blocks the test until block has run on the IO dispatcher, keeping database calls off the
     * test thread.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** With no store the entitlements are not valid, listeners hear them, and the Pro screen shows the store's refusal. */
    @Test
    fun withoutStoreEntitlementsAreNotValidAndListenersHearIt() {
        val heard = ArrayList<PurchaseModel.Entitlements>()
        model.addEntitlementListener(object : PurchaseModel.EntitlementListener {
            override fun onEntitlementsChanged(entitlements: PurchaseModel.Entitlements) { heard += entitlements }
        })
        // The first delivery comes soon after registering; the second wait then shows that a new
        // record produces another delivery.
        TestSupport.waitFor("entitlements") { heard.isNotEmpty() }
        // The token is signed with the test key and well-formed, yet every delivery must still be
        // neither valid nor enabled.
        io { mvm.database.purchaseDao().insertAll(listOf(PurchaseRecord("p1", "android.test.purchased", 5, "GPA.1", token(), 1))) }
        TestSupport.waitFor("entitlements of the stored purchase") { heard.size >= 2 }
        assertTrue(heard.none { it.isValid() || it.isEnabled() })

        val activity = Robolectric.buildActivity(PurchaseProActivity::class.java).setup().get()
        assertEquals("You do not have Pro yet.", activity.findViewById<TextView>(R.id.purchase_status)!!.text.toString())
        activity.findViewById<Button>(R.id.purchase_buy)!!.performClick()
        // Lets the purchase flow started by the click run before the answer text is read.
        TestSupport.settle(4)
        val answer = activity.findViewById<TextView>(R.id.purchase_store_answer)!!
        assertEquals(View.VISIBLE, answer.visibility)
        assertTrue(answer.text.toString(), answer.text.startsWith("The store did not sell Pro"))
    }

    /** JWT.verify refuses another device, another issuer and a wrong signature, and the build's keys refuse every token. */
    @Test
    fun jwtVerifyChecksDeviceIssuerAndSignature() {
        val keys = PurchaseVerifier.PurchaseKeys("dev-1", key.public)
        val good = JWT(token("dev-1"))
        // On success verify returns the very JWT it was called on.
        assertSame(good, good.verify(keys))
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // A wrong issuer is reported as SignatureInvalidException; only a device mismatch has its
        // own exception type. The last case replaces the signature segment with a short junk
        // value.
        val cases = mapOf(
                token("dev-2") to DeviceIdException::class,
                token("dev-1", iss = "someone") to SignatureInvalidException::class,
                token("dev-1", signer = other) to SignatureInvalidException::class,
                token("dev-1").replaceAfterLast('.', "AAAA") to SignatureInvalidException::class)
        for ((token, expected) in cases) {
            try {
                JWT(token).verify(keys)
                fail("accepted $token")
            } catch (e: Exception) {
                // Exact classes are compared, so a subclass thrown instead would fail.
                assertEquals(expected, e::class)
            }
        }
        try {
            // The keys built for the app do not hold the test public key, so even a token
            // otherwise correct for dev-1 must be refused.
            good.verify(PurchaseVerifier.keysFor("dev-1"))
            fail("the build's keys accepted a token")
        } catch (e: SignatureInvalidException) {
        }
    }

    /** A token past 80 % of its lifetime (or none) is verified again, and the licence server refuses. */
    @Test
    fun verificationStartsPastEightyPercentAndTheBackendRefuses() {
        TestSupport.waitFor("the database") { mvm.startupManager.isDatabaseReady }
        // purchases is private, so reflection puts a one-element list on the model for each case.
        val field = PurchaseModel::class.java.getDeclaredField("purchases").apply { isAccessible = true }
        // Each lifetime is 1000 s: fresh has used 700 s (70 %), old 900 s (90 %), and none has no
        // token, so only fresh skips verification.
        val tokens = mapOf("fresh" to token(iat = now - 700, exp = now + 300), "old" to token(iat = now - 900, exp = now + 100), "none" to null)
        for ((name, jwt) in tokens) {
            io { mvm.database.purchaseDao().insertAll(listOf(PurchaseRecord(name, "android.test.purchased", 5, "GPA.$name", jwt, 3))) }
            field.set(model, listOf(purchase(name)))
            val error = try {
                runBlocking { model.verifyAndAcknowledgePurchases() }
                null
            } catch (e: PurchaseVerificationException) {
                e
            }
            // fresh must pass; old and none reach the licence server and must fail with code
            // REFUSED.
            if (name == "fresh") assertNull(error) else assertEquals(PurchaseVerificationException.REFUSED, error!!.code)
        }
    }

    /** getProductType, and the backend messages as the app sends and reads them. */
    @Test
    fun productTypesAndBackendMessages() {
        assertEquals(ProductType.PRO_IAP, model.getProductType("android.test.purchased"))
        assertEquals(ProductType.PRO_SUB, model.getProductType("test.yearly.v1"))
        assertNull(model.getProductType("com.other.sku"))

        val json = mvm.json
        val request = LoginRequest("t1", PurchaseType.SUBSCRIPTION, "test.yearly.v1", "dev-1")
        val sent = json.encodeToString(LoginRequest.serializer(), request)
        // The enum is written in lower case, and the absent oldToken is left out of the JSON.
        assertTrue(sent, sent.contains("\"purchaseType\":\"subscription\"") && !sent.contains("oldToken"))
        assertEquals(request, json.decodeFromString(LoginRequest.serializer(), sent))

        // The unknown "extra" key is ignored and the missing second field decodes as null.
        val response = json.decodeFromString(LoginResponse.serializer(), """{"signInToken":"jwt","extra":1}""")
        assertEquals(LoginResponse("jwt", null), response)
        assertEquals(LoginResponse("jwt", null).hashCode(), response.hashCode())
        assertFalse(response == LoginResponse("jwt", "err"))
        assertEquals(0, LoginResponse(null, null).hashCode())

        // Keys go in as 2 then 1; SparseIntArray keeps them sorted, so the JSON and toString list
        // 1 first.
        val votes = SparseIntArray().apply { put(2, 5); put(1, 3) }
        // Encoding through WebSocketResponse writes the get_votes type tag, which decoding uses to
        // return a GetVotesForPostResponse.
        val text = json.encodeToString(WebSocketResponse.serializer(), GetVotesForPostResponse(200, 4, votes))
        assertTrue(text, text.contains("\"type\":\"get_votes\"") && text.contains("\"voteData\":{\"1\":3,\"2\":5}"))
        val back = json.decodeFromString(WebSocketResponse.serializer(), text) as GetVotesForPostResponse
        assertEquals("200 4 {1=3, 2=5}", "${back.status} ${back.id} ${back.voteData}")
    }
}
