/*
 * Returns random UUID strings, 36 characters in the usual hyphenated form.
 */
package shz;

import java.util.UUID;

public final class Help {

    private Help() {
        throw new IllegalStateException();
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }
}
