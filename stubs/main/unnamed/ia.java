/*
 * Stand-in for a library class that the code names ia in package unnamed (renamed library code,
 * served by no registry): a collection copied into a list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ia {

    private ia() {}

    public static <T> List<T> A(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }
}
