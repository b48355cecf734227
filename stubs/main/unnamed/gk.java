/*
 * Stand-in for a library class that the code names gk in package unnamed (renamed library code,
 * served by no registry): an equals check that takes nulls.
 */
package unnamed;

public final class gk {

    private gk() {}

    public static boolean f(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
