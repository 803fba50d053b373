package no.dravivio.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.collections.Transformer;

public final class StringUtil {

    /**
     * Capitalizes the first character of the string.
     */
    public static final String capitalize(String str) {
        if (str != null && str.length() > 0) {
            char first = str.charAt(0);
            char upper = Character.toUpperCase(first);
            if (first != upper) {
                char[] array = str.toCharArray();
                array[0] = upper;
                str = new String(array);
            }
        }
        return str;
    }

    /**
     * Decaitalizes the first character of the string.
     */
    public static final String decapitalize(String str) {
        // Null or empty input is returned as it is, as capitalize does.
        if (str == null || str.length() == 0) {
            return str;
        }
        char first = str.charAt(0);
        char lower = Character.toLowerCase(first);
        if (first != lower) {
            char[] array = str.toCharArray();
            array[0] = lower;
            str = new String(array);
        }
        return str;
    }

    public static final int indexOf(String str, char c, int n) {
        return StringUtil.indexOf(str, c , n, 0);
    }

    /**
     * n is the 1-based occurrence counted from startIdx: indexOf("a.b.c", '.', 2) is 3. Returns -1
     * for null or too few occurrences.
     */
    public static final int indexOf(String str, char c, int n, int startIdx) {
        int result = -1;
        if (str != null) {
            char[] array = str.toCharArray();
            for (; startIdx < array.length; startIdx++) {
                if (array[startIdx] == c) {
                    n--;
                }
                if (n == 0) {
                    result = startIdx;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @return Substring from index 0 to the nth occurrence of c, or the whole string if there is no such occurrence.
     */
    public static final String substring(String str, char c, int n) {
         return substring(str, c, n, 0);
    }

    public static final String substring(String str, char c, int n, int startIdx) {
        int idx = StringUtil.indexOf(str, c, n, startIdx);
        String result = null;
        if (idx != -1) {
            // substring("a.b.c", '.', 2) gives "a.b". When c is not found, the whole string is
            // returned, ignoring startIdx.
            result = str.substring(startIdx, idx);
        } else {
            result = str;
        }
        return result;
    }

    /**
     * @return Substring after the nth occurrence of c. If there is no such occurrence, null is returned;
     * if the occurrence is at the end of the string, an empty string is returned.
     */
    public static final String substringFrom(String str, char c, int n) {
        String result = null;
        int idx = StringUtil.indexOf(str, c, n);
        if (idx != -1) {
            final int length = str.length();
            // Moves idx past the found character: substringFrom("a.b.c", '.', 1) gives "b.c".
            if (length > ++idx) {
                result = str.substring(idx);
            } else if (length == idx) {
                result = "";
            }
        }
        return result;
    }

    /**
     * @return The number of occurrences of c.
     */
    public static final int count(String str, char c) {
        int result = 0;
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) == c) {
                    result++;
                }
            }
        }
        return result;
    }

    /** Calculate which items in a String array are not present in the other array.
     * Items missing from the right array are added to rightHole, items missing from the
     * left array to leftHole.
     * @return the items present in both arrays
     */
    public static Set<String> diffStringArrays(String[] left, String[] right,
      List<String> leftHole, List<String> rightHole) {
        // The result is a sorted set, so duplicates collapse; the hole lists may still receive
        // repeated items.
        TreeSet<String> rc = new TreeSet<String>();
        // The arrays are sorted as copies, so the callers' arrays keep their order; a null array
        // counts as empty.
        String[] lCopy = new String[null == left ? 0 : left.length];
        if (null != left) {
            System.arraycopy(left, 0, lCopy, 0, left.length);
        }
        Arrays.sort(lCopy);
        String[] rCopy = new String[null == right ? 0 : right.length];
        if (null != right) {
            System.arraycopy(right, 0, rCopy, 0, right.length);
        }
        Arrays.sort(rCopy);

        for (int j = 0; j < lCopy.length; j++) {
            if (0 > Arrays.binarySearch(rCopy, lCopy[j])) {
                rightHole.add(lCopy[j]);
            } else {
                rc.add(lCopy[j]);
            }
        }

        for (int j = 0; j < rCopy.length; j++) {
            if (0 > Arrays.binarySearch(lCopy, rCopy[j])) {
                leftHole.add(rCopy[j]);
            } else {
              if (!rc.contains(rCopy[j])) {
                rc.add(rCopy[j]);
              }
            }

        }

        return rc;
    }

    /**
     * Keys are replaced literally wherever they occur, one key at a time in the Properties'
     * iteration order. Keys and values must be Strings, or the casts throw.
     */
    public static void stringSubstitude(Properties prop, StringBuffer sb)
    {
        Set<Map.Entry<Object, Object>> set = prop.entrySet();
        String[] variables = new String[set.size()];
        String[] values = new String[set.size()];
        int k = 0;
        Iterator<Map.Entry<Object, Object>> iter = set.iterator();
        while(iter.hasNext())
        {
            Map.Entry<Object, Object> e = iter.next();
            variables[k] = (String) e.getKey();
            values[k] = (String) e.getValue();
            k++;
        }

        for (int i = 0; i < variables.length; i++) {
            String var = variables[i];
            for (int j = 0; j < sb.length(); ) {
                // A value inserted for an earlier key is searched again for later keys.
                int idx = sb.indexOf(var, j);
                if (idx != -1)
                {
                    String val = values[i];
                    int end = idx+var.length();
                    sb.replace(idx, end, val);
                    // continue after the inserted value
                    j = idx+val.length();
                }
                else
                {
                    break;
                }
            }
        }
    }

    public static int count(String str, String pattern)
    {
        int count = 0;
        int idx = str.indexOf(pattern);
        int length = pattern.length();
        while (idx != -1)
        {
            count++;
            // Counts non-overlapping matches: count("aaaa", "aa") is 2. A null str throws.
            idx = str.indexOf(pattern, idx + length);
        }
        return count;
    }

    /** Right pad a string using a character up to a certain length. If the string's
     * length is already greater than the length, the string is returned unchanged.
     * @param str input String
     * @param len length of output String
     * @param c char to use as the padding character
     * @return result string
     */
    public static String rpad(String str, int len, char c) {
        String rc = str;
        // lpad("7", 3, '0') gives "007". A null str throws.
        String pad = makePadding(Math.max(0, len - str.length()), c);
        if (0 < pad.length()) {
            rc = str + pad;
        }
        return rc;
    }

    /** Left pad a string using a character up to a certain length. If the string's
     * length is already greater than the length, the string is returned unchanged.
     * @param str input String
     * @param len length of output String
     * @param c char to use as the padding character
     * @return result string
     */
    public static String lpad(String str, int len, char c) {
        String rc = str;
        String pad = makePadding(Math.max(0, len - str.length()), c);
        if (0 < pad.length()) {
            rc = pad + str;
        }
        return rc;
    }

    private static String makePadding(int num, char c) {
        char[] arr = new char[num];
        for (int i = 0; i < arr.length; i++)
            arr[i] = c;
        return new String(arr);
    }

    /**
     * Transform each line in provided string using specified transformer.
     * @param string input string with newline chars
     * @param transformer transformer processing each line of text
     * @return resulting string
     */
     public static String transformByLine(String string, Transformer transformer){
         StringBuffer rc = new StringBuffer();
         // StringTokenizer skips empty tokens, so blank lines and a trailing newline disappear:
         // "a\n\nb\n" yields two lines joined by one "\n".
         StringTokenizer st = new StringTokenizer(string, "\n");
       while(st.hasMoreTokens()){
         rc.append(transformer.transform(st.nextToken()));
         if(st.hasMoreTokens()){
           rc.append("\n");
         }
       }
       return rc.toString();
    }


    /** Concatenates strings in an array, with a particular separator
     *  between each element.
     *
     * @param strings array of element strings
     * @param separator separator string
     * @return concatenated string joined by separator
     */
    public static String join(String[] strings, String separator)
    {
      if (null == strings) return "";
      if (strings.length == 0) return "";
      // A null separator joins with nothing: {"a","b"} with "," gives "a,b".
      separator = null == separator ? "" : separator;
      StringBuffer b = new StringBuffer(strings[0]);
      for (int i = 1; i < strings.length; i++) {
        b.append(separator).append(strings[i]);
      }
      return b.toString();
    }

    /**
     * Split a string according to delimiter
     *
       @param str The string to split
       @param delimiter Characters to split on
       @return Array of strings split according to delimiter
     */
    public static String[] split(final String str, final String delimiter) {
      String[] result;

      if (str == null || "".equals(str)) {
        result = new String[0];
      } else {
        // The delimiter is a set of characters, and consecutive delimiters collapse: "a,,b" on ","
        // gives {"a","b"}.
        StringTokenizer st = new StringTokenizer(str, delimiter);

        List<String> list = new ArrayList<String>();

        while (st.hasMoreTokens()) {
          String token = st.nextToken();
          list.add(token);
        }

        result = list.toArray(new String[list.size()]);
      }
      return result;
    }
}
