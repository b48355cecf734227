/*
 * Stand-in for a library class that the code names fw in package unnamed (renamed library code,
 * served by no registry): a pair of two values.
 */
package unnamed;

public final class fw {

    public final Object d;
    public final Object e;

    public fw(Object d, Object e) {
        this.d = d;
        this.e = e;
    }
}
