/*
 * Stand-in for a library class that the code names q9 in package unnamed (renamed library code,
 * served by no registry): the UTF-8 charset.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class q9 {

    public static final Charset a = StandardCharsets.UTF_8;

    private q9() {}
}
