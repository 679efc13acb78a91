/*
 * Static I/O helpers: the two read methods consume their input and close it, while getBr, getBis
 * and getIsFromURL open or wrap a stream and leave closing to the caller, for which close swallows
 * any IOException. Other checked IOExceptions are rethrown as PRException.
 */
package shz;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public final class IOHelp {

    private IOHelp() {
        throw new IllegalStateException();
    }

    //读取全部字节并关闭流
    public static byte[] read(final InputStream is) {
        // A null stream gives null, so read(getIsFromURL(path)) returns null for a missing
        // resource instead of throwing.
        if (is == null) return null;
        try (InputStream in = is) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    //读取全部字符写入writer并关闭reader
    public static void read(final Reader reader, final Writer writer) {
        try (Reader in = reader) {
            // Only the reader is closed; the writer stays open and unflushed for the caller.
            in.transferTo(writer);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    public static BufferedReader getBr(final InputStream is, final Charset charset) {
        return new BufferedReader(new InputStreamReader(is, charset));
    }

    public static BufferedInputStream getBis(final File file) {
        try {
            return new BufferedInputStream(new FileInputStream(file));
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    //类路径下的资源
    public static InputStream getIsFromURL(final String path) {
        // Gives null when no resource matches path.
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
    }

    public static void close(final Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
