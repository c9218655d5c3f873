/*
 * Keeps a random nonce, publishes it as URL-safe, unpadded Base64, and later decrypts a payload
 * whose AES key is the SHA-256 digest of those same nonce bytes. The public constructors draw a
 * fresh nonce at once, while fromNonceBytes rebuilds a verifier around saved bytes so that a
 * payload can still be decrypted later. A payload is one version byte, a 16-byte IV, then AES-CBC
 * ciphertext. Calling generateNonce again replaces the nonce, and payloads keyed to the old nonce
 * then no longer decrypt.
 */
package com.telravik.mobile.auth.internal.security;

import android.util.Base64;

import com.telravik.mobile.auth.internal.utils.Logger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Code verifier for the authorization code flow. It generates a random nonce of 31-96 bytes,
 * exposes it Base64 encoded with the Base64.URL_SAFE and NO_PADDING flags, and decrypts payloads
 * that were encrypted with a key derived from this nonce.
 */
public class TassadarCodeVerifier implements CodeVerifier {
    public static final String TAG = TassadarCodeVerifier.class.getSimpleName();

    // These values need to remain the same for decryption
    private static final int DEFAULT_NONCE_BYTE_SIZE = 64;
    /**
     * Inclusive bounds checked by generateNonce; the default of 64 lies inside them.
     */
    private static final int MAX_NONCE_BYTES = 96;
    private static final int MIN_NONCE_BYTES = 31;
    private static final String DIGEST_ALGORITHM = "SHA-256";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String KEYSPEC_ALGORITHM = "AES";
    /**
     * The first payload byte must equal this, or decrypt throws SecurityException before any
     * crypto runs.
     */
    private static final int CODE_VERIFIER_VERSION = 1;
    private static final int CODE_VERIFIER_VERSION_OFFSET = 0;
    private static final int VERSION_LENGTH = 1;
    /**
     * SHA-256 yields exactly 32 bytes, so the whole digest becomes an AES-256 key.
     */
    private static final int KEY_LENGTH = 32;
    /**
     * Equals the AES block size, which CBC requires of the IV.
     */
    private static final int IV_LENGTH = 16;

    private final int nonceSize;
    /**
     * Left null by the private byte-array constructor, so generateNonce only works on instances
     * built with a Random.
     */
    private Random random;
    private byte[] nonceBytes;
    private String nonceUrlSafe;

    public TassadarCodeVerifier() {
        this(new SecureRandom(), DEFAULT_NONCE_BYTE_SIZE);
    }

    public TassadarCodeVerifier(Random random) {
        this(random, DEFAULT_NONCE_BYTE_SIZE);
    }

    /**
     * nonceByteLength must be 31 to 96 inclusive; otherwise the generateNonce call below throws
     * IllegalArgumentException and no instance is made.
     */
    public TassadarCodeVerifier(Random random, int nonceByteLength) {
        this.random = random;
        this.nonceSize = nonceByteLength;

        generateNonce();
    }

    /**
     * The length is not range-checked here, and the array is stored by reference, so the caller's
     * later changes to it change the key.
     */
    private TassadarCodeVerifier(byte[] nonce) {
        this.nonceBytes = nonce;
        this.nonceSize = nonceBytes.length;
        this.nonceUrlSafe = base64UrlEncodeNonce(nonceBytes);
    }

    @Override
    public void generateNonce() {
        // Both fields are replaced together so that getNonce and getNonceBytes always describe the
        // same nonce.
        nonceBytes = generateNonce(random, nonceSize);
        nonceUrlSafe = base64UrlEncodeNonce(nonceBytes);
    }

    @Override
    public String getNonce() {
        return nonceUrlSafe;
    }

    @Override
    public byte[] getNonceBytes() {
        return nonceBytes;
    }

    @Override
    public String decrypt(String payload) throws
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            BadPaddingException,
            IllegalBlockSizeException,
            InvalidAlgorithmParameterException,
            InvalidKeyException {

        // Uses whatever nonce is current, so this must run before any later generateNonce call.
        return this.decrypt(payload, nonceBytes);
    }

    public static TassadarCodeVerifier fromNonceBytes(byte[] nonce) {
        return new TassadarCodeVerifier(nonce);
    }

    /**
     * Decrypts the passed in payload with an AES key derived from the SHA-256 digest of the nonce
     *
     * @param payload    String that represents the encrypted version of the auth token payload
     * @param nonceBytes byte array that represents the code verifier nonce
     * @return decrypted String of the auth token
     */
    String decrypt(String payload, byte[] nonceBytes) throws
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            BadPaddingException,
            IllegalBlockSizeException,
            InvalidAlgorithmParameterException,
            InvalidKeyException {

        Logger.verbose(TAG, "Decrypting\npayload: " + payload +
                "\nnonceBytes: " + nonceBytes);

        // Must be decoded with the same URL-safe, unpadded flags used by the sender; a 64-byte
        // nonce, for comparison, encodes to 86 characters.
        byte[] decodedResponse = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING);

        // the first byte holds the payload version
        byte version = decodedResponse[CODE_VERIFIER_VERSION_OFFSET];
        if (version != CODE_VERIFIER_VERSION) {
            throw new SecurityException("Code Verifier version (" + CODE_VERIFIER_VERSION + ") does not match payload version (" + version + ")");
        }

        byte[] iv = new byte[IV_LENGTH];
        // Bytes 1 to 16 hold the IV; the version byte at offset 0 is skipped.
        System.arraycopy(decodedResponse, VERSION_LENGTH, iv, 0, iv.length);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // The rest is ciphertext; a 49-byte payload gives 49 - 16 - 1 = 32 bytes, two AES blocks.
        int cipherTextLength = decodedResponse.length - IV_LENGTH - VERSION_LENGTH;
        byte[] cipherText = new byte[cipherTextLength];
        System.arraycopy(decodedResponse, VERSION_LENGTH + IV_LENGTH, cipherText, 0, cipherText.length);

        byte[] key = new byte[KEY_LENGTH];

        MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
        digest.update(nonceBytes);

        // The full 32-byte digest is copied, so the key depends on every nonce byte.
        System.arraycopy(digest.digest(), 0, key, 0, key.length);
        SecretKeySpec skeySpec = new SecretKeySpec(key, KEYSPEC_ALGORITHM);

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        // A wrong nonce is not detected here; it surfaces, if at all, when doFinal checks the
        // padding.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

        byte[] decodedBytes = cipher.doFinal(cipherText);
        // The plaintext bytes are read with the platform default charset.
        return new String(decodedBytes);
    }

    private byte[] generateNonce(Random random, int nonceByteSize) throws IllegalArgumentException {
        // Generate the array of random bytes
        if (nonceByteSize < MIN_NONCE_BYTES || nonceByteSize > MAX_NONCE_BYTES) {
            throw new IllegalArgumentException("Nonce byte size is outsize the allowed range (" + MIN_NONCE_BYTES + "-" + MAX_NONCE_BYTES + ")");
        }

        byte[] nonceBytes = new byte[nonceByteSize];
        random.nextBytes(nonceBytes);
        return nonceBytes;
    }

    /**
     * URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_PADDING drops trailing '='.
     */
    private String base64UrlEncodeNonce(byte[] nonceBytes) {
        return Base64.encodeToString(nonceBytes, Base64.URL_SAFE | Base64.NO_PADDING);
    }

    @Override
    public String toString() {
        return "TassadarCodeVerifier{" +
                "nonceUrlSafe='" + nonceUrlSafe + '\'' +
                ", nonceBytes=" + Arrays.toString(nonceBytes) +
                ", random=" + random +
                ", nonceSize=" + nonceSize +
                '}';
    }
}
