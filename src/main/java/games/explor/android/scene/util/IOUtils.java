/*
 * Reads an input stream to its end in 1 KB chunks and returns every byte in one array, closing the
 * stream even when a read throws; an empty stream yields a zero-length array.
 */
package games.explor.android.scene.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    public static byte[] readStreamAsByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, len);
            }
        } finally {
            is.close();
        }
        return bos.toByteArray();
    }
}
