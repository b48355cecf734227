/*
 * Stand-in for a library class that the code names v30 in package unnamed (renamed library code,
 * served by no registry): trims surrounding whitespace.
 */
package unnamed;

public final class v30 {

    private v30() {}

    public static CharSequence K(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }
}
