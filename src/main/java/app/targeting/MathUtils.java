/*
 * Squares differences, giving a cost that is zero for none and even in sign.
 */
package app.targeting;

public class MathUtils {
    // The cost of a difference: its square, zero for none and the same on both sides.
    public static double cost(double difference) {
        return difference * difference;
    }
}
