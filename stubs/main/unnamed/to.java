/*
 * Stand-in for a library class that the code names to in package unnamed (renamed library code,
 * served by no registry): closes a resource after a block; a failing close is added as suppressed
 * to the block's throwable, or thrown when there is none.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class to {

    private to() {}

    public static void b(Closeable resource, Throwable cause) throws IOException {
        if (resource == null) {
            return;
        }
        if (cause == null) {
            resource.close();
            return;
        }
        try {
            resource.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
