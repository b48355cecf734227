/*
 * Stand-in for a library class that the code names d7 in package unnamed (renamed library code,
 * served by no registry): an array as a list.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class d7 {

    private d7() {}

    public static <T> List<T> E(T[] items) {
        return Arrays.asList(items);
    }
}
