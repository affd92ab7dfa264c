/*
 * Computes an HMAC-SHA1 of the message under the key, encoding both as UTF-8, and returns the
 * result Base64-encoded. Callers set the key and message before calling sign. If any step throws,
 * the exception is dropped and sign returns the previous signature, which is empty on the first
 * call.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class HmacSha1Signer
{
    private String algorithm = "HMAC-SHA1";

    private String message = "";
    private String key;
    private String signature = "";

    public String getAlgorithm()
    {
        return algorithm;
    }

    public void setMessage(String value)
    {
        message = value;
    }

    public void setKey(String value)
    {
        key = value;
    }

    public String sign()
    {
        try
        {
            Hmac mac = new Hmac(new Sha1Digest());
            mac.init(new ImageFunctions(key.getBytes("UTF-8")));

            byte[] bytes = message.getBytes("UTF-8");

            mac.update(bytes, 0, bytes.length);
            // The output buffer is sized from the MAC's own length before doFinal fills it from
            // offset 0.
            bytes = new byte[mac.getMacLength()];
            mac.doFinal(bytes, 0);

            // The signature field is replaced only after doFinal has completed.
            signature = new String(Util.base64Encode(bytes)); 
            if (Log.isInfoEnabled())
            {
                Log.info("HMACSHA1Signature mac alg: " + mac.getAlgorithm());
                Log.info("HMACSHA1Signature dig alg: " + mac.getDigest().getAlgorithm());
                Log.info("HMACSHA1Signature message: " + message);
                Log.info("HMACSHA1Signature unencoded: " + new String(bytes));
                Log.info("HMACSHA1Signature sig: " + signature);
            }
        }
        catch (UnsupportedEncodingException ex)
        {
        }
        catch (Exception ex)
        {
        }
        return signature;
    }
}
