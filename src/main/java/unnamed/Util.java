/*
 * Static helpers: merging Hashtables, sorting string enumerations, splitting strings, reading HTTP
 * response bodies, posting form data over HTTPS and Base64 encoding. httpsPost reads its answer
 * through readResponseBytes. The Base64 alphabet is built once in the static initializer and is
 * used only by base64Encode.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.pki.CertificateException;

public final class Util
{
    
    /**
     * Standard Base64 alphabet (A-Z, a-z, 0-9, + and /); each index from 0 to 63 is a 6-bit value.
     */
    private static char[] BASE64_CHARS = new char[64];
    
    static
    {
        int offset = 0;
        for (char i = 'A'; i <= 'Z'; i++)
        {
            BASE64_CHARS[offset++] = i;
        }
        for (char i = 'a'; i <= 'z'; i++)
        {
            BASE64_CHARS[offset++] = i;
        }
        for (char i = '0'; i <= '9'; i++)
        {
            BASE64_CHARS[offset++] = i;
        }
        
        BASE64_CHARS[offset++] = '+';
        BASE64_CHARS[offset++] = '/';
    }
    
    /**
     * Copies table1's non-null values, then adds table2's values only for keys that table1 lacks,
     * so table1 wins on duplicates; neither input is changed.
     */
    public static Hashtable mergeTables(Hashtable table1, Hashtable table2)
    {
        Hashtable result = new Hashtable();
        Enumeration keys = table1.keys();
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            if (table1.get(key) != null)
            {
                result.put(key, table1.get(key));
            }
        }
        
        keys = table2.keys();
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            if (!result.containsKey(key) && table2.get(key) != null)
            {
                result.put(key, table2.get(key));
            }
        }
        return result;
    }
    
    /**
     * Insertion sort into a new Vector: each string goes before the first larger one, so the
     * result ascends by compareTo and duplicates are dropped; e.g. b, a, b gives a, b. Every
     * element must be a String.
     */
    public static Enumeration sortedElements(final Enumeration elements)
    {
        Vector result = new Vector();
        String element;
        while (elements.hasMoreElements())
        {
            element = (String)elements.nextElement();
            
            int i;
            for (i = 0; i < result.size(); ++i)
            {
                int comp = element.compareTo((String)result.elementAt(i));
                if (comp < 0)
                {
                    result.insertElementAt(element, i);
                    break;
                }
                else if (comp == 0)
                {
                    // An equal string is already present, so the loop stops without inserting.
                    break;
                }
            }
            // Reached only when no break happened, i.e. the element is larger than every stored
            // one or the vector is empty.
            if (i >= result.size()) {
                result.addElement(element);
            }
        }
        return result.elements();
    }
    
    /**
     * Splits a string at each occurrence of a separator, which may be
     * longer than one character.
     * @param s the string to split
     * @param symbol the separator
     * @return the parts between the separators
     */
    public static String[] splitString(String s, final String symbol) {
        
        final Vector result = new Vector();
        
        // E.g. "a,,b" split at "," gives "a", "" and "b". Without the separator the result has one
        // element, and a trailing separator yields a final empty part.
        int i = s.indexOf(symbol);
        while (i >= 0)
        {
            result.addElement(s.substring(0, i));
            s = s.substring(i + symbol.length());
            i = s.indexOf(symbol);
        }
        result.addElement(s);

        String[] ret = new String[result.size()];
        if (result.size() > 0)
        {
            for (int j = 0; j < result.size(); ++j)
            {
                ret[j] = (String) result.elementAt(j);
            }
        }
        return ret;
    }
    
    /**
     * Reads data from an HttpConnection and returns it as a byte array.
     * 
     * @param aConn
     *            the HttpConnection from which to read the data.
     * @return Byte array containing the raw data, or null if reading failed.
     */
    public static byte[] readResponseBytes(final HttpConnection aConn)
    {
        InputStream input = null;
        try
        {
            input = aConn.openDataInputStream();
        
            // Get the content length (may be -1)
            final int contentLength = (int)aConn.getLength();
            ByteArrayOutputStream bout = null;
            DataInputStream din = null;
            byte[] data = null;
        
            // Some servers return -1 if they do not know how big the data is
            if (contentLength == -1)
            {
                // So use a ByteArrayOutputStream to store incoming bytes
                // There they grow as necessary
                bout = new ByteArrayOutputStream();
                int ch;
                // Reads one byte at a time until end of stream.
                while ((ch = input.read()) != -1)
                {
                    bout.write(ch);
                }
                data = bout.toByteArray();
                bout.close();
            }
            else
            {
                // If we do know the length, then read the data 
        
                data = new byte[contentLength];
                din = new DataInputStream(input);
                // readFully blocks until exactly contentLength bytes arrive; if the stream ends
                // early it throws an IOException, which leads to the null return.
                din.readFully(data, 0, contentLength);
                din.close();
            }
            input.close();            
            return data;
        } catch (IOException e)
        {
            // On any read failure the message is logged at WARN, the stream is closed if open, and
            // null is returned.
            Log.warn("Util readFromHTTPConnection "+e.getMessage());
            try
            {
                if (input != null) input.close();
            } catch (IOException ignored)
            {
            }
        }
        return null;
    }

    
    /**
     * POSTs the form encoded body; returns the answer only for HTTP 200, otherwise or on any
     * failure null; the answer is decoded with the platform default charset.
     */
    public static String httpsPost(final String url, final String body)
    {
        HttpsConnection conn = null;
        // Stays -1 if opening or sending fails, which makes the method return null.
        int responseCode = -1;
        String response = null;
        
        try
        {
            conn = (HttpsConnection)Connector.open(url,
                Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Cache-Control", "no-store");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.openOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // The status is read before the body, and the body is read whatever the status; a
            // non-200 body is discarded at the end.
            responseCode = conn.getResponseCode();
        
            byte[] bytes = Util.readResponseBytes(conn);
        
            // If readResponseBytes returned null, this throws and the general catch logs it. The
            // response then stays null, so even an HTTP 200 returns null.
            response = new String(bytes);
        
        } catch (CertificateException e)
        {
            // Certificate failures get an extra log line pointing at the phone's certificate
            // support.
            Log.error("getViaHttpsConnection: " + e.toString());
            Log.error("It seems your phone does not accept twitter's ssl certificate at https://api.twitter.com/oauth/access_token");
        } catch (Exception e)
        {
            Log.error("getViaHttpsConnection: " + e.toString());
        } finally
        {
            // The connection is closed on every path; close errors are ignored.
            if (conn != null)
            {
                try
                {
                    conn.close();
                } catch (Exception ignored)
                {
                }
            }
        }
        
        if (responseCode == HttpConnection.HTTP_OK)
            return response;
        
        return null;
    }
    
    public static String base64Encode(final byte[] data)
    {
        int len = data.length;
        
        // rest counts the meaningful characters, rounded up from len * 4 / 3, and totalLength
        // rounds up to whole 4-character groups. E.g. 4 bytes give rest (16 + 2) / 3 = 6 and
        // totalLength 8, so the last two characters become '='.
        int rest = ((len << 2) + 2) / 3;
        int totalLength = ((len + 2) / 3) << 2;
        char[] chars = new char[totalLength];
        // now convert the data
        int bytes = 0;
        int count = 0;
        while (bytes < len)
        {
            // so now encode each 3 bytes as 4 chars.
            int c0 = (data[bytes++]) & 0x0ff;
            int c1;
            int c2;
            if (bytes < len)
            {
                c1 = data[bytes++] & 0x0ff;
            }
            else
            {
                c1 = 0;
            }
            if (bytes < len)
            {
                c2 = (data[bytes++]) & 0x0ff;
            }
            else
            {
                c2 = 0;
            }
            
            // Splits the 24 bits of c0, c1 and c2 into four 6-bit indexes; missing bytes count as
            // 0.
            int c3 = c0 >>> 2;
            int c4 = ((c0 & 0x3) << 4) | (c1 >>> 4);
            int c5 = ((c1 & 0x0f) << 2) | (c2 >>> 6);
            int c6 = c2 & 0x3f;
            
            chars[count++] = BASE64_CHARS[c3];
            chars[count++] = BASE64_CHARS[c4];
            // A position at or past rest gets '=' padding instead of an alphabet character.
            chars[count] = (count < rest) ? BASE64_CHARS[c5] : '=';
            count++;
            chars[count] = (count < rest) ? BASE64_CHARS[c6] : '=';
            count++;
        }
        
        return new String(chars);
    }

}
