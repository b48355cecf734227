/*
 * Stand-in for a library class that the code names s50 in package unnamed (renamed library code,
 * served by no registry): writes a string's bytes to a stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class s50 {

    private s50() {}

    public static void w(OutputStream out, String text, Charset charset) throws IOException {
        out.write(text.getBytes(charset));
    }
}
