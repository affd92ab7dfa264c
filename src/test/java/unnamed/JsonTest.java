/*
 * Parses tweet-, direct-message- and search-shaped JSON with JsonObject and JsonArray and checks
 * the values read back. The checks cover string escapes, nested objects and arrays, JSON null,
 * bracket characters inside strings, and the TwibbleException thrown for a key that is absent.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class JsonTest
{
    @Test
    public void parsesStatusWithUserGeoAndEscapes() throws Exception
    {
        JsonObject status = new JsonObject("{\"created_at\":\"Tue Apr 07 22:52:51 +0000 2009\","
                + " \"id\": 1472669360, \"truncated\": false,"
                + " \"text\": \"Caf\\u00e9 \\\"crema\\\" \\\\o/\\nhttp:\\/\\/t.co\\/x\","
                + " \"geo\": {\"type\": \"Point\", \"coordinates\": [52.52, -1.3e1]},"
                + " \"entities\": {\"hashtags\": [{\"text\": \"j2me\", \"indices\": [0, 5]}],"
                + " \"urls\": []},"
                + " \"user\": {\"screen_name\": \"alice\", \"location\": null,"
                + " \"profile_image_url\": \"http:\\/\\/a0.twimg.com\\/a.png\"}}");

        // Numbers and booleans are read with getString and come back as their source text, not as
        // converted values.
        assertEquals("1472669360", status.getString("id"));
        assertEquals("false", status.getString("truncated"));
        assertEquals("Café \"crema\" \\o/\nhttp://t.co/x", status.getString("text"));
        JsonArray coordinates = status.getObject("geo").getArray("coordinates");
        // Numbers keep their literal spelling, so "-1.3e1" is returned as written rather than as
        // "-13".
        assertEquals("52.52", coordinates.get(0));
        assertEquals("-1.3e1", coordinates.get(1));
        assertEquals("j2me", status.getObject("entities").getArray("hashtags").getObject(0)
                .getString("text"));
        JsonObject user = status.getObject("user");
        assertEquals("alice", user.getString("screen_name"));
        // A JSON null gives Java null, while an absent key throws, as the last test checks.
        assertNull(user.getString("location"));
        assertEquals("http://a0.twimg.com/a.png", user.getString("profile_image_url"));
    }

    @Test
    public void parsesDirectMessageSender() throws Exception
    {
        JsonArray dms = new JsonArray("[{\"id\":42,\"text\":\"hi\",\"sender_screen_name\":\"bob\","
                + "\"sender\":{\"screen_name\":\"bob\",\"location\":\"Berlin\"},"
                + "\"recipient\":{\"screen_name\":\"alice\"}}]");

        JsonObject sender = dms.getObject(0).getObject("sender");
        assertEquals("bob", sender.getString("screen_name"));
        assertEquals("Berlin", sender.getString("location"));
    }

    @Test
    public void parsesSearchResultsUnwrappedLikeTweetList() throws Exception
    {
        String json = "{\"results\":[{\"from_user\":\"carol\",\"id\":7,\"text\":\"a, b\"},"
                + "{\"from_user\":\"dave\",\"id\":8,\"text\":\"[x]}\"}],"
                + "\"max_id\":8,\"query\":\"j2me\"}";
        // substring(12) drops exactly {"results":[ (12 characters), so the text parsed is both
        // result objects, the array's own "]", the trailing ,"max_id":8,"query":"j2me"} and the
        // added "]"; a size of 2 shows that parsing stops at the bracket that closes the array.
        JsonArray results = new JsonArray("[" + json.substring(12) + "]");

        assertEquals(2, results.size());
        assertEquals("carol", results.getObject(0).getString("from_user"));
        // The "]" and "}" inside this string value must not end the array or the object early.
        assertEquals("[x]}", results.getObject(1).getString("text"));
    }

    @Test(expected = TwibbleException.class)
    public void missingKeyThrows() throws Exception
    {
        new JsonObject("{\"id\":1}").getString("text");
    }
}
