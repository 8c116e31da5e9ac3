/*
 * Starts fingerprint authentication tied to a signing operation. Each start generates an EC key
 * pair in the Android keystore that needs user authentication, then prepares a SHA256withECDSA
 * signature with its private key. It passes that signature, the shared cancellation signal and the
 * caller's callback to FingerprintManager. Results arrive only through that callback, and failures
 * to set up or start are swallowed.
 */
package co.lorbemex.android.common.util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

public final class FingerprintHelper {

    private final FingerprintManager fingerprintManager;
    /**
     * Created once in the constructor and handed to every authenticate call; it is public, so
     * outside code can cancel through it or replace it.
     */
    public CancellationSignal cancellationSignal;
    private final FingerprintManager.AuthenticationCallback authCallback;
    public boolean authenticating;

    public FingerprintHelper(@NonNull Context context,
                             @NonNull FingerprintManager.AuthenticationCallback authCallback) {
        fingerprintManager = (FingerprintManager) context.getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
        cancellationSignal = new CancellationSignal();
        this.authCallback = authCallback;
    }

    private static FingerprintManager.CryptoObject createCryptoObject() {
        try {

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

            // The fixed alias means each call generates a new key pair under the same name. The
            // key is usable only after the user authenticates, which ties the signature to the
            // fingerprint.
            KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder("co.lorbemex.android", KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setUserAuthenticationRequired(true)
                    .build();

            keyPairGenerator.initialize(keySpec);
            keyPairGenerator.generateKeyPair();

            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) initializes the AndroidKeyStore, which takes no input stream.
            keystore.load(null);

            PrivateKey privateKey = (PrivateKey) keystore.getKey("co.lorbemex.android", null);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);
            return new FingerprintManager.CryptoObject(signature);
        } catch (Exception e) {
            // Every failure, checked or runtime, is rethrown as a RuntimeException, which
            // startAuthentication catches.
            throw new RuntimeException("Failed to getCryptoObject()", e);
        }
    }

    public void startAuthentication() {
        try {
            FingerprintManager.CryptoObject cryptoObject = FingerprintHelper.createCryptoObject();
            try {
                authenticating = false;
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, authCallback, null);
            } catch (SecurityException e) {
                // Authentication is not started
            }
        } catch (RuntimeException e) {
            // Authentication is not started
        }
    }
}
