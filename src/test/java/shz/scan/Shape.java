package shz.scan;

// classes that AccessibleHelp's class scanning finds
public interface Shape {
}

class Circle implements Shape {
}

class Square implements Shape {
}

/**
 * Abstract, unlike the other implementations.
 */
abstract class Polygon implements Shape {
}
