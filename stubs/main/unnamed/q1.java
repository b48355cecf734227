/*
 * Stand-in for a library class that the code names q1 in package unnamed (renamed library code,
 * served by no registry): an activity result, d its result code and e its data.
 */
package unnamed;

import android.content.Intent;

public final class q1 {

    public final int d;
    public final Intent e;

    public q1(int d, Intent e) {
        this.d = d;
        this.e = e;
    }
}
