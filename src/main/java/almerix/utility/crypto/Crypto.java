package almerix.utility.crypto;

import org.apache.commons.codec.binary.Hex;

public class Crypto {

    public String sign(String message, HamcSHA1Context ctx) {
        byte[] rawHmac;

        // compute the hmac on input data bytes
        rawHmac = ctx.getMac().doFinal(message.getBytes());

        return Hex.encodeHexString(rawHmac);
    }

}
