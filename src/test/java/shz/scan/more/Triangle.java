/*
 * A public Shape implementation placed in a subpackage of shz.scan.
 */
package shz.scan.more;

import shz.scan.Shape;

public class Triangle implements Shape {
}
