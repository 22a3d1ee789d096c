package beldetia.marvin.util.text;

/**
 * Conversion of group labels between the short form ("CH2OH", digits after a letter are
 * subscripts) and a TeX-like form ("CH_2OH", "CH_{12}", "NH_3^+").
 */
public class SimpleTeX {
    /**
     * Short label to TeX form: each run of digits after a letter or ')' becomes a subscript.
     *
     * @param s the label, null passes through
     * @param flags 1: a final '+' or '-' becomes a superscript too
     */
    public static String convertShort2TeX(String s, int flags) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int j = i;
            // Digits at the start or after other characters are left as they are: "2CH3" gives
            // "2CH_3".
            if (Character.isDigit(c) && i > 0 && (Character.isLetter(s.charAt(i - 1)) || s.charAt(i - 1) == ')')) {
                while (j < s.length() && Character.isDigit(s.charAt(j))) {
                    j++;
                }
                // Braces are added only for more than one digit: "CH12" gives "CH_{12}", while
                // "CH3" gives "CH_3".
                sb.append(j - i > 1 ? "_{" + s.substring(i, j) + "}" : "_" + c);
                i = j;
            } else {
                // Only a last character that is not also the first counts, so "-" alone stays as
                // it is. With flag 1, "NH3+" gives "NH_3^+".
                boolean charge = (flags & 1) != 0 && i == s.length() - 1 && i > 0 && (c == '+' || c == '-');
                sb.append(charge ? "^" + c : String.valueOf(c));
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * TeX form to short label: the '_' marks and the braces of subscripts are removed.
     *
     * @param s the label, null passes through
     * @param flags 1: the '^' marks and braces of superscripts are removed too
     */
    public static String convertTeX2Short(String s, int flags) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean inGroup = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // && binds tighter than ||, so '_' is always a mark and '^' is one only with flag 1.
            boolean mark = c == '_' || c == '^' && (flags & 1) != 0;
            // A mark without a brace is dropped: "CH_2" gives "CH2".
            if (mark && i + 1 < s.length() && s.charAt(i + 1) == '{') {
                inGroup = true;
                i++;
            } else if (inGroup && c == '}') {
                inGroup = false;
            } else if (!mark) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
