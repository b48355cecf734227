/*
 * Stand-in for a library class that the code names ja in package unnamed (renamed library code,
 * served by no registry): elements as a list.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ja {

    private ja() {}

    @SafeVarargs
    public static <T> List<T> x(T... items) {
        return Arrays.asList(items);
    }
}
