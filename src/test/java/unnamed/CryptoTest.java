package unnamed;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoTest
{
    /** Base64 of a hex string, as HmacSha1Signer returns it */
    private static String base64OfHex(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i)
        {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String sign(String key, String message)
    {
        HmacSha1Signer signer = new HmacSha1Signer();
        signer.setKey(key);
        signer.setMessage(message);
        return signer.sign();
    }

    @Test
    public void sha1MatchesMessageDigestAroundPaddingBoundaries() throws Exception
    {
        int[] lengths = {0, 1, 3, 4, 55, 56, 57, 59, 60, 63, 64, 65, 119, 120, 128, 1000};
        Sha1Digest digest = new Sha1Digest();
        for (int n = 0; n < lengths.length; ++n)
        {
            byte[] data = new byte[lengths[n]];
            for (int i = 0; i < data.length; ++i)
            {
                data[i] = (byte) (i * 7 + 13);
            }
            // fed in two uneven pieces, so partial words are topped up
            int split = data.length / 3;
            digest.update(data, 0, split);
            digest.update(data, split, data.length - split);
            byte[] actual = new byte[digest.getDigestSize()];
            assertEquals(20, digest.doFinal(actual, 0));

            assertArrayEquals("length " + lengths[n],
                    MessageDigest.getInstance("SHA-1").digest(data), actual);
        }
    }

    @Test
    public void hmacRfc2202Case1()
    {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < 20; ++i)
        {
            key.append('\u000b');
        }
        assertEquals(base64OfHex("b617318655057264e28bc0b6fb378c8ef146be00"),
                sign(key.toString(), "Hi There"));
    }

    @Test
    public void hmacRfc2202Case2()
    {
        assertEquals(base64OfHex("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79"),
                sign("Jefe", "what do ya want for nothing?"));
    }

    @Test
    public void hmacWithLongKeyAndMultiBlockMessageMatchesJavaxCrypto() throws Exception
    {
        StringBuffer key = new StringBuffer();
        StringBuffer message = new StringBuffer();
        for (int i = 0; i < 100; ++i)
        {
            key.append((char) ('a' + i % 26));
        }
        for (int i = 0; i < 300; ++i)
        {
            message.append((char) ('0' + i % 10));
        }

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.toString().getBytes("UTF-8"), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal(message.toString().getBytes("UTF-8")));

        assertEquals(expected, sign(key.toString(), message.toString()));
    }
}
