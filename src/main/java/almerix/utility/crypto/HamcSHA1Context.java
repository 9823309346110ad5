/*
 * Holds raw key bytes and a Mac initialized with those bytes as an HmacSHA1 key. One constructor
 * creates a new HmacSHA1 Mac from a string key, and the other initializes a Mac the caller
 * supplies. getMac hands out that one stateful Mac, so all users of a context share its state.
 */
package almerix.utility.crypto;

import java.security.InvalidKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HamcSHA1Context {

    private byte[] key;
    private Mac mac;

    private SecretKeySpec signingKey;

    private static final String ALGO = "HmacSHA1";

    public byte[] getKey() {
        return key;
    }

    public Mac getMac() {
        return mac;
    }

    public HamcSHA1Context(byte[] key, Mac mac) {
        this.key = key;
        this.mac = mac;
        try {
            init();
        } catch (InvalidKeyException e) {
            // An InvalidKeyException from init becomes an unchecked exception. An empty key makes
            // SecretKeySpec throw IllegalArgumentException, which escapes unwrapped here.
            throw new RuntimeException("Unable to initialize " + HamcSHA1Context.class.getCanonicalName());
        }
    }

    public HamcSHA1Context(String key) {
        try {
            // getBytes uses the platform default charset, so the key bytes can differ between
            // platforms for non-ASCII keys.
            this.key = key.getBytes();

            this.mac = Mac.getInstance(ALGO);

            init();
        } catch (Exception e) {
            throw new RuntimeException("Unable to initialize " + HamcSHA1Context.class.getCanonicalName(), e);
        }
    }

    private void init() throws InvalidKeyException {
        // get an hmac_sha1 key from the raw key bytes
        signingKey = new SecretKeySpec(this.key, ALGO);

        // initialize the Mac with the signing key
        mac.init(signingKey);
    }

}
