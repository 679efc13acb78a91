/*
 * Declares a hook that takes no arguments and returns nothing.
 */
package shz.accept;

public interface AcceptCallback {

    void execute();

}
