package unnamed;

import java.util.Hashtable;

/**
 * A parsed JSON object. Strings, numbers, true and false are kept as text, null as a NullMarker.
 * The parsing of values is shared with JsonArray.
 */
public final class JsonObject
{
    /** stored for every JSON null */
    private static final NullMarker NULL = new NullMarker();

    /** member values by name */
    private Hashtable members = new Hashtable();

    /**
     * parse the first JSON object in the text; what follows it is ignored
     * @param text JSON text starting with '{'
     * @throws TwibbleException if the text is not a JSON object
     */
    public JsonObject(String text) throws TwibbleException
    {
        // Parsing starts at index 0; leading white space is skipped.
        this(text, new int[1]);
    }

    /**
     * parse an object starting at pos[0] and leave pos[0] behind its closing brace
     */
    JsonObject(String text, int[] pos) throws TwibbleException
    {
        if (text == null)
        {
            throw new TwibbleException("no JSON text");
        }
        expect(text, pos, '{');
        if (skipSpace(text, pos) == '}')
        {
            ++pos[0];
            return;
        }
        while (true)
        {
            // Member names must be quoted strings; a trailing comma, as in {"a":1,}, fails here.
            if (skipSpace(text, pos) != '"')
            {
                throw syntaxError(pos, "member name");
            }
            String name = readString(text, pos);
            expect(text, pos, ':');
            // A repeated name replaces the earlier value. JSON null is stored as the shared NULL
            // marker, because a Hashtable cannot hold null values.
            this.members.put(name, parseValue(text, pos));

            char c = skipSpace(text, pos);
            if (c != ',' && c != '}')
            {
                throw syntaxError(pos, "',' or '}'");
            }
            // Steps over the ',' or '}' just checked.
            ++pos[0];
            if (c == '}')
            {
                return;
            }
        }
    }

    /**
     * text of a string, number or boolean member
     * @return the text, null for a JSON null
     * @throws TwibbleException if the member is missing or an object or array
     */
    public String getString(String key) throws TwibbleException
    {
        Object value = this.get(key);
        // Numbers and booleans are stored as text too, so 42 comes back as "42".
        if (value instanceof String)
        {
            return (String) value;
        }
        if (value instanceof NullMarker)
        {
            // A member present with value null returns null; an absent member throws in get.
            return null;
        }
        throw new TwibbleException("JSON member " + key + " is not a string");
    }

    /**
     * @throws TwibbleException if the member is missing or not an object
     */
    public JsonObject getObject(String key) throws TwibbleException
    {
        Object value = this.get(key);
        if (value instanceof JsonObject)
        {
            return (JsonObject) value;
        }
        throw new TwibbleException("JSON member " + key + " is not an object");
    }

    /**
     * @throws TwibbleException if the member is missing or not an array
     */
    public JsonArray getArray(String key) throws TwibbleException
    {
        Object value = this.get(key);
        if (value instanceof JsonArray)
        {
            return (JsonArray) value;
        }
        throw new TwibbleException("JSON member " + key + " is not an array");
    }

    private Object get(String key) throws TwibbleException
    {
        Object value = this.members.get(key);
        // Members never hold Java null, so null here means the name is absent.
        if (value == null)
        {
            throw new TwibbleException("JSON member " + key + " not found");
        }
        return value;
    }

    /**
     * parse any JSON value at pos[0]
     * @return JsonObject, JsonArray, NullMarker or the text of a string, number or boolean
     */
    static Object parseValue(String text, int[] pos) throws TwibbleException
    {
        char c = skipSpace(text, pos);
        if (c == '{')
        {
            return new JsonObject(text, pos);
        }
        if (c == '[')
        {
            return new JsonArray(text, pos);
        }
        if (c == '"')
        {
            return readString(text, pos);
        }
        // Numbers start only with '-' or a digit; "+1" and ".5" fall through to the syntax error.
        if (c == '-' || (c >= '0' && c <= '9'))
        {
            return readNumber(text, pos);
        }
        // Literals are matched as prefixes; the caller's separator check rejects anything that
        // follows, such as the x in "truex".
        if (text.startsWith("true", pos[0]))
        {
            pos[0] += 4;
            return "true";
        }
        if (text.startsWith("false", pos[0]))
        {
            pos[0] += 5;
            return "false";
        }
        if (text.startsWith("null", pos[0]))
        {
            pos[0] += 4;
            return NULL;
        }
        throw syntaxError(pos, "value");
    }

    /**
     * move pos[0] over white space
     * @return the character at the new position
     * @throws TwibbleException at the end of the text
     */
    static char skipSpace(String text, int[] pos) throws TwibbleException
    {
        // Only space, tab, newline and carriage return count as white space. Running out of text
        // throws, so callers never read past the end.
        while (pos[0] < text.length())
        {
            char c = text.charAt(pos[0]);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
            {
                return c;
            }
            ++pos[0];
        }
        throw new TwibbleException("unexpected end of JSON text");
    }

    /**
     * skip white space and the expected character
     */
    static void expect(String text, int[] pos, char expected) throws TwibbleException
    {
        if (skipSpace(text, pos) != expected)
        {
            throw syntaxError(pos, "'" + expected + "'");
        }
        // Leaves pos[0] just behind the expected character.
        ++pos[0];
    }

    static TwibbleException syntaxError(int[] pos, String expected)
    {
        return new TwibbleException("JSON: " + expected + " expected at " + pos[0]);
    }

    /**
     * read a quoted string at pos[0] and resolve its escapes
     */
    private static String readString(String text, int[] pos) throws TwibbleException
    {
        StringBuffer result = new StringBuffer();
        // Starts after the opening quote; pos[0] stays on that quote until the string ends, so
        // errors report where it began.
        int i = pos[0] + 1;
        while (i < text.length())
        {
            char c = text.charAt(i++);
            if (c == '"')
            {
                // pos[0] is left behind the closing quote.
                pos[0] = i;
                return result.toString();
            }
            if (c != '\\')
            {
                result.append(c);
                continue;
            }
            // A backslash as the last character ends in the unterminated-string error below.
            if (i >= text.length())
            {
                break;
            }
            c = text.charAt(i++);
            switch (c)
            {
                case 'b': result.append('\b'); break;
                case 'f': result.append('\f'); break;
                case 'n': result.append('\n'); break;
                case 'r': result.append('\r'); break;
                case 't': result.append('\t'); break;
                case 'u':
                    if (i + 4 > text.length())
                    {
                        throw new TwibbleException("JSON: truncated \\u escape");
                    }
                    int code = 0;
                    for (int j = 0; j < 4; ++j)
                    {
                        int digit = Character.digit(text.charAt(i++), 16);
                        if (digit < 0)
                        {
                            throw new TwibbleException("JSON: bad \\u escape at " + (i - 1));
                        }
                        code = (code << 4) | digit;
                    }
                    result.append((char) code);
                    break;
                default:
                    // covers \" \\ and \/
                    result.append(c);
                    break;
            }
        }
        throw new TwibbleException("JSON: unterminated string at " + pos[0]);
    }

    /**
     * read a number at pos[0] and return its text
     */
    private static String readNumber(String text, int[] pos) throws TwibbleException
    {
        int start = pos[0];
        int i = start;
        // Collects any run of digits, signs, dots and exponent letters that holds at least one
        // digit: "-12.5e3" is returned as that text, while a lone "-" is an error.
        boolean digits = false;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9')
            {
                digits = true;
            }
            else if (c != '-' && c != '+' && c != '.' && c != 'e' && c != 'E')
            {
                break;
            }
            ++i;
        }
        if (!digits)
        {
            throw syntaxError(pos, "number");
        }
        // pos[0] is left on the first character after the number.
        pos[0] = i;
        return text.substring(start, i);
    }
}
