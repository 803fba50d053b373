package no.dravivio.common;

/** A tokenizer for strings that splits on string/integer boundaries.
 * Any number of strings and integers can be mixed in any sequence.
 *
 **/
public class StringIntegerTokenizer {
    private String s;
    private int pos = 0;

    /**
     * Token kinds of the current scan. A run ends where digits and non-digits meet.
     */
    private int NONE = 0;
    private int STRING = 1;
    private int INTEGER = 2;
    
    public StringIntegerTokenizer(String str) {
        this.setString(str);
    }
    
    public void setString(String str) {
        this.s = str;
        this.pos = 0;
    }
    
    /** Return the next token in the string
     * @return Object one of String or Long.
     */
    public Object nextToken() {
        // Example: "abc12de" yields "abc", 12L, "de". Called at the end, it returns an empty
        // String.
        int type = NONE;
        int from = pos;
        char c;
        while (pos < s.length()) {
            c = s.charAt(pos++);
            if (Character.isDigit(c)) {
                if (type != STRING) {
                    type = INTEGER;
                } else {
                    pos--;
                    break;
                }
            } else {
                if (type != INTEGER) {
                    type = STRING;
                } else {
                    pos--;
                    break;
                }
            }
        }
        String sub = s.substring(from, pos);
        if (type == INTEGER) {
            // A digit run too long for a long throws NumberFormatException.
            return new Long(sub);
        } else {
            return sub;
        }
    }
    
    /** Show if there are more tokens to parse.
     * @return boolean True if there are more tokens.
     */
    public boolean hasMoreTokens() {
        return pos < s.length();
    }

}
