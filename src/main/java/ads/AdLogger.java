/*
 * Holds one static method and no state, so callers never need an instance.
 */
package ads;

public final class AdLogger {
    /**
     * The call through which the code's own strings pass; it hands back what it is given.
     */
    public static String resolve(String value) {
        return value;
    }
}
