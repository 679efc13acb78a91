/*
 * Static UTF-8 file helpers that read a whole file, write chars over a file and turn a file URL
 * into a File; each IOException or URISyntaxException is rethrown through PRException.of.
 */
package shz;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileHelp {

    private FileHelp() {
        throw new IllegalStateException();
    }

    public static String readString(final File file) {
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    //创建或覆盖文件
    public static void writeChars(final File file, final char[] chars) {
        try {
            // With no open options given, Files.writeString creates the file or truncates an
            // existing one before writing.
            Files.writeString(file.toPath(), new String(chars), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    //file协议url对应的文件
    public static File fromUrl(final URL url) {
        try {
            // A URL whose scheme is not file, or that is not absolute and hierarchical, makes the
            // File constructor throw IllegalArgumentException, which passes through uncaught.
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            throw PRException.of(e);
        }
    }
}
