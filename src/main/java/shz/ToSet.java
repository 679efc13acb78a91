/*
 * Collects a stream into a HashSet or, when linked, a LinkedHashSet that keeps first-seen order:
 * b, a, b gives [b, a].
 */
package shz;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToSet {

    private ToSet() {
        throw new IllegalStateException();
    }

    //linked: 是否保持流的顺序
    public static <T> Set<T> collect(final Stream<? extends T> stream, final boolean linked) {
        return stream.collect(Collectors.toCollection(linked ? LinkedHashSet::new : HashSet::new));
    }
}
