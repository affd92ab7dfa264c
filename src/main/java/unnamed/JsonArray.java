package unnamed;

import java.util.Vector;

/**
 * A parsed JSON array. Elements are JsonObject, JsonArray, NullMarker or the text of a string,
 * number or boolean.
 */
public final class JsonArray
{
    /** elements in order */
    private Vector elements = new Vector();

    /**
     * parse the first JSON array in the text; what follows it is ignored
     * @param text JSON text starting with '['
     * @throws TwibbleException if the text is not a JSON array
     */
    public JsonArray(String text) throws TwibbleException
    {
        // Parsing starts at index 0; leading white space is skipped.
        this(text, new int[1]);
    }

    /**
     * parse an array starting at pos[0] and leave pos[0] behind its closing bracket
     */
    JsonArray(String text, int[] pos) throws TwibbleException
    {
        if (text == null)
        {
            throw new TwibbleException("no JSON text");
        }
        // pos is shared with nested parsers, which move it past each value they read.
        JsonObject.expect(text, pos, '[');
        // An empty array is handled first, because the loop needs a value before each separator.
        if (JsonObject.skipSpace(text, pos) == ']')
        {
            ++pos[0];
            return;
        }
        while (true)
        {
            this.elements.addElement(JsonObject.parseValue(text, pos));

            char c = JsonObject.skipSpace(text, pos);
            // A trailing comma, as in "[1,]", fails in parseValue with "value expected".
            if (c != ',' && c != ']')
            {
                throw JsonObject.syntaxError(pos, "',' or ']'");
            }
            // Steps over the ',' or ']' just checked.
            ++pos[0];
            if (c == ']')
            {
                return;
            }
        }
    }

    public int size()
    {
        return this.elements.size();
    }

    /**
     * @return the element, a NullMarker for a JSON null
     * @throws TwibbleException if the index is out of range
     */
    public Object get(int index) throws TwibbleException
    {
        if (index < 0 || index >= this.elements.size())
        {
            throw new TwibbleException("JSON array index " + index + " out of range");
        }
        // A JSON null comes back as a NullMarker, never as Java null.
        return this.elements.elementAt(index);
    }

    /**
     * @throws TwibbleException if the index is out of range or the element is not an object
     */
    public JsonObject getObject(int index) throws TwibbleException
    {
        Object value = this.get(index);
        if (value instanceof JsonObject)
        {
            return (JsonObject) value;
        }
        throw new TwibbleException("JSON array element " + index + " is not an object");
    }
}
