/*
 * Checks the item data returned by the purchase service in two separate steps. The Nonce field
 * must equal the nonce fixed at construction, and an RSA signature over the exact text must verify
 * against the public key from GameSettings. Both checks log and return false on failure instead of
 * throwing, and confirmPurchase calls them in that order.
 */
package com.garsazo.billing.wildtangent;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class RedemptionRequestVerifier {
    private final static String TAG = "RedemptionRequestVerifier";

    /**
     * PurchaseServiceClient builds one verifier per instance, holding that instance's own nonce.
     */
    private int _nonce;

    public RedemptionRequestVerifier(int nonce) {
        _nonce = nonce;
    }

    /**
     * JSON has some gnarly error handling - this makes it safe
     */
    private static JSONObject safeParseJson(String theJSON) {

        try {
            JSONTokener tokener = new JSONTokener(theJSON);
            Object jsonObject = tokener.nextValue();
            if (jsonObject instanceof JSONObject) {
                return (JSONObject) jsonObject;
            }

            Log.e(TAG, "Failed to parse JSON: " + theJSON);
            return null;

        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSON: " + theJSON);
            return null;
        }
    }

    /**
     * The nonce this verifier accepts.
     */
    public int getNonce() {
        return _nonce;
    }

    /**
     * Verify that the nonce embedded in the JSON string matches the one provided in the constructor.
     *
     * @param gameServiceJSON The JSON string
     *
     * @return Did the nonce match?
     */
    public boolean verifyNonce(String gameServiceJSON) {
        JSONObject json = safeParseJson(gameServiceJSON);
        boolean matchedNonce = false;
        if(json!=null){
            try {

                // A missing or non-numeric Nonce lands in the catch and counts as a mismatch. For
                // example, with _nonce 42, {"Nonce":42} matches and {"Nonce":43} does not.
                int embeddedNonce = json.getInt("Nonce");
                if (embeddedNonce == _nonce) {
                    matchedNonce = true;
                }

            }
            catch (JSONException e) {
                Log.e(TAG, "Failed to parse JSON: " + gameServiceJSON);
                matchedNonce = false;
            }
        }

        return matchedNonce;
    }

    /**
     * Verify the cryptographic signature provided by IGP.
     *
     * @param gameServiceJSON The data that was signed.
     * @param igpSignature    The base64 signature of the data.
     *
     * @return Is the signature verified as from IGP and not third-party?
     */
    public boolean verifySignature(String gameServiceJSON, String igpSignature) {
        // Starts false, so a null signature or any caught exception reports the data as
        // unverified.
        boolean verified = false;

        // A reply that carries no signature fails here without the key ever being decoded.
        if (igpSignature != null) {
            try {

                // Step 1: decode the base64 X509 public key
                byte[] decoded = Base64.decode(GameSettings.getPublicSignatureKey(),
                        Base64.DEFAULT);
                // The key is decoded on every call, so initGameSettings must have stored it before
                // the first reply arrives.
                PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decoded));

                // Step 2: SHA1withRSA verifier
                Signature sig = Signature.getInstance("SHA1withRSA");

                // Step 3: feed it all the bytes of the JSON
                sig.initVerify(key);
                // The signature covers the exact text as received, so the item data must be
                // verified before any parsing or re-serializing that could change it.
                sig.update(gameServiceJSON.getBytes("ASCII"));

                // Step 4: check the base64-decoded signature
                verified = sig.verify(Base64.decode(igpSignature, Base64.DEFAULT));

            } catch (InvalidKeyException e) {
                Log.e(TAG, "Invalid key: " + e);
            } catch (NoSuchAlgorithmException e) {

                Log.e(TAG, "No such algorithm");
            } catch (InvalidKeySpecException e) {
                Log.e(TAG, "Invalid key spec: " + e);

            } catch (SignatureException e) {
                Log.e(TAG, "Signature failure: " + e);

            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported encoding: " + e);

            }
        }
        return verified;
    }
}
