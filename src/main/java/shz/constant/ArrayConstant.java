/*
 * Holds one shared zero-length Class array; having no elements, it cannot be altered.
 */
package shz.constant;

public final class ArrayConstant {

    private ArrayConstant() {
        throw new IllegalStateException();
    }

    public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];
}
