package com.pelmerio.bricks3dengine.math;

import java.util.Random;

public class Mathf {

    /**
     * Offset used by floor, round and ceil. An int cast truncates toward zero, so shifting by
     * 16384 first makes the value non-negative and truncation then matches floor. Results hold
     * only for inputs above -16384 (floor, round) or below 16384 (ceil).
     */
    private static final int BIG_ENOUGH_INT = 16 * 1024;
    private static final double BIG_ENOUGH_FLOOR = BIG_ENOUGH_INT;
    private static final double BIG_ENOUGH_ROUND = BIG_ENOUGH_INT + 0.5;
    public static final float PI = (float) Math.PI;
    /**
     * Half of PI, despite the name.
     */
    public static final float PI2 = (float) (Math.PI / 2.0);
    public static final float DEG2RAD = PI / 180;
    public static final float RAD2DEG = 180 / PI;
    public static final float EPSILON = 0.00001f;
    /**
     * Shared by all the random methods. It is created without a seed, so sequences differ between
     * runs.
     */
    private final static Random random = new Random();

    /**
     * Clamp a float value between 0 and 1f;
     *
     * @param value The value;
     * @return The clamped value.
     */
    public static float clamp01(float value) {
        return clamp(value, 0f, 1f);
    }

    /**
     * Clamp a value between 0 and 1f;
     *
     * @param value The value;
     * @return The clamped value.
     */
    public static float clamp01(int value) {
        // Only 0 or 1 can come back, widened to float.
        return clamp(value, 0, 1);
    }

    /**
     * Get a random float between 0f and 1f;
     *
     * @return The random float value.
     */
    public static float randomFloat() {
        return random.nextFloat();
    }

    /**
     * Get a random float.
     *
     * @param start The minimum value.
     * @param end   The maximum value.
     * @return The random float value.
     */
    public static float randomFloat(float start, float end) {
        // The range is [start, end) because nextFloat never returns 1.
        return start + (end - start) * random.nextFloat();
    }

    /**
     * Get a random float.
     *
     * @param end The maximum value.
     * @return The random float value.
     */
    public static float randomFloat(float end) {
        // The range is [0, end).
        return random.nextFloat() * end;
    }

    /**
     * Get a random int.
     *
     * @return The random int value.
     */
    public static int randomInt() {
        return random.nextInt();
    }

    /**
     * Get a random int between min and max.
     *
     * @param min The minimum value.
     * @param max The maximum value.
     * @return The random int value.
     */
    public static int randomInt(int min, int max) {
        // Both bounds are inclusive, so (1, 6) draws from six values. nextInt needs a positive
        // bound, so max must be at least min.
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Get a random int between 0 and max.
     *
     * @param max The maximum value.
     * @return The random int value.
     */
    public static int randomInt(int max) {
        // max is exclusive and must be positive.
        return random.nextInt(max);
    }

    /**
     * Performs a linear interpolation between two values a and b and interpolates according to the amount in t.
     *
     * @param a The start.
     * @param b The end.
     * @param t The factor.
     * @return The result.
     */
    public static float lerp(float a, float b, float t) {
        // At t = 1 this returns b exactly. t is not clamped, so values outside [0, 1] extrapolate.
        return (1 - t) * a + t * b;
    }

    /**
     * Interpolates between min and max with smoothing at the limits.
     *
     * @param min The minimum value.
     * @param max The maximum value.
     * @param x   The factor value.
     * @return The result.
     */
    public static float smoothstep(float min, float max, float x) {
        // Example: min 0, max 1 and x 0.25 give 0.0625 · 2.5 = 0.15625. The slope is zero at both
        // ends.
        x = clamp01((x - min) / (max - min));
        return x * x * (3 - 2 * x);
    }

    /**
     * Calculates the linear parameter t that produces the interpolant value within the range [a, b].
     *
     * @param a     The lower bound;
     * @param b     The upper bound;
     * @param value The value.
     * @return The result, clamped between 0 and 1.
     */
    public static float inverseLerp(float a, float b, float value) {
        // a 10, b 20 and value 15 give 0.5. Values outside [a, b] clamp to 0 or 1.
        return clamp01((value - a) / (b - a));
    }

    /**
     * Get the minimum float value.
     *
     * @param a The value.
     * @param b The value.
     * @param c The value.
     * @return The minimum value.
     */
    public static float min(float a, float b, float c) {
        return Math.min(a, Math.min(b, c));
    }

    /**
     * Get the minimum float value.
     *
     * @param a The value.
     * @param b The value.
     * @param c The value.
     * @param d The value.
     * @return The minimum value.
     */
    public static float min(float a, float b, float c, float d) {
        return Math.min(a, Math.min(b, Math.min(c, d)));
    }

    /**
     * Get the maximum float value.
     *
     * @param a The value.
     * @param b The value.
     * @param c The value.
     * @return The maximum value.
     */
    public static float max(float a, float b, float c) {
        return Math.max(a, Math.max(b, c));
    }

    /**
     * Get the maximum float value.
     *
     * @param a The value.
     * @param b The value.
     * @param c The value.
     * @param d The value.
     * @return The maximum value.
     */
    public static float max(float a, float b, float c, float d) {
        return Math.max(a, Math.max(b, Math.max(c, d)));
    }

    /**
     * Get the minimum float value.
     *
     * @return The minimum value.
     */
    public static float min(float... values) {
        // An empty array returns Float.MAX_VALUE, not infinity. NaN entries never pass the
        // comparison and are skipped.
        float min = Float.MAX_VALUE;
        for (float value : values) {
            if (value < min) {
                min = value;
            }
        }
        return min;
    }

    /**
     * Get the maximum float value.
     *
     * @return The maximum value.
     */
    public static float max(float... values) {
        // An empty array returns -Float.MAX_VALUE, and NaN entries are skipped.
        float max = -Float.MAX_VALUE;
        for (float value : values) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Get the minimum int value.
     *
     * @param a The value.
     * @param b The value.
     * @param c The value.
     * @return The minimum value.
     */
    public static int min(int a, int b, int c) {
        return Math.min(a, Math.min(b, c));
    }

    /**
     * Get the minimum int value.
     *
     * @param a The value.
     * @param b The value.
     * @param c The value.
     * @param d The value.
     * @return The minimum value.
     */
    public static int min(int a, int b, int c, int d) {
        return Math.min(a, Math.min(b, Math.min(c, d)));
    }

    /**
     * Get the maximum int value.
     *
     * @param a The value.
     * @param b The value.
     * @param c The value.
     * @return The maximum value.
     */
    public static int max(int a, int b, int c) {
        return Math.max(a, Math.max(b, c));
    }

    /**
     * Get the maximum int value.
     *
     * @param a The value.
     * @param b The value.
     * @param c The value.
     * @param d The value.
     * @return The maximum value.
     */
    public static int max(int a, int b, int c, int d) {
        return Math.max(a, Math.max(b, Math.max(c, d)));
    }

    /**
     * Get the minimum int value.
     *
     * @param values The values.
     * @return The minimum int value.
     */
    public static int min(int... values) {
        // An empty array returns Integer.MAX_VALUE.
        int min = Integer.MAX_VALUE;
        for (int value : values) {
            if (value < min) {
                min = value;
            }
        }
        return min;
    }

    /**
     * Get the maximum int value.
     *
     * @param values The values.
     * @return The maximum value.
     */
    public static int max(int... values) {
        // An empty array returns Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int value : values) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Returns the largest (closest to positive infinity) value that is less than or equal to the argument and is equal to a mathematical integer.
     *
     * @param number The number.
     * @return The largest integer less than or equal to the argument.
     */
    public static int floor(float number) {
        // Example: -2.5 becomes 16381.5, truncates to 16381, and minus 16384 gives -3.
        return (int) (number + BIG_ENOUGH_FLOOR) - BIG_ENOUGH_INT;
    }

    /**
     * Returns the closest int to the argument, with ties rounding up.
     *
     * @param number The float number.
     * @return The rounded int value.
     */
    public static int round(float number) {
        // Half is added before truncation, so ties go up: -2.5 gives -2 and 2.5 gives 3.
        return (int) (number + BIG_ENOUGH_ROUND) - BIG_ENOUGH_INT;
    }

    /**
     * Rounds a float value to a number of decimal places.
     *
     * @param number   The float number.
     * @param decimals The number of decimal places.
     * @return The float number with M decimal places.
     */
    public static float round(float number, int decimals) {
        if (decimals == 0) {
            return round(number);
        } else {
            // Negative decimals round to tens, hundreds and so on, so round(1234.5f, -2) gives
            // 1200. round(3.14159f, 2) gives about 3.14, as close as a float allows.
            double multiplier = Math.pow(10.0, Math.abs(decimals));
            if (decimals < 0) {
                return (float) (Math.round(number / multiplier) * multiplier);
            } else {
                return (float) (Math.round(number * multiplier) / multiplier);
            }
        }
    }

    /**
     * Rounds a float value to the nearest multiple of a float value.
     *
     * @param number The float number.
     * @param n      The float n.
     * @return The nearest multiple of n.
     */
    public static float roundTo(float number, float n) {
        // Example: roundTo(7.3f, 2.5f) rounds 2.92 to 3 and gives 7.5.
        return Math.round(number / n) * n;
    }

    /**
     * Returns the smallest (closest to negative infinity) value that is greater than or equal to the argument and is equal to a mathematical integer.
     *
     * @param number The number.
     * @return The smallest integer greater than or equal to the argument.
     */
    public static int ceil(float number) {
        // Mirrors floor: 2.3 gives 16384 - (int) 16381.7 = 3, and -2.3 gives 16384 - 16386 = -2.
        return BIG_ENOUGH_INT - (int) (BIG_ENOUGH_FLOOR - number);
    }

    /**
     * Returns the fractional part of the passed-in value: <code>value - floor( value )</code>.
     *
     * @param value The float value.
     * @return The fractional part.
     */
    public static float fract(float value) {
        // Within floor's range the result is in [0, 1), so -1.25 gives 0.75.
        return value - floor(value);
    }

    /**
     * Returns the modulus (remainder of an euclidean division of t by length).
     *
     * @param t      A float value.
     * @param length A float value.
     * @return The result.
     */
    public static float repeat(float t, float length) {
        // Uses floor rather than truncation, so for a positive length the result is never
        // negative: repeat(-1, 3) gives 2. t / length must stay within floor's range.
        return (t - floor(t / length) * length);
    }

    /**
     * Calculates the shortest difference between two given angles.
     *
     * @param current The current angle value.
     * @param target  The final angle value.
     * @return The shortest difference between the two given angles.
     */
    public static float deltaAngle(float current, float target) {
        // The result lies in (-PI, PI]. From 0.1 to 6.2 the raw difference 6.1 wraps to about
        // -0.18.
        float result = repeat((target - current), PI * 2);
        if (result > PI) {
            result -= PI * 2f;
        }
        return result;
    }

    /**
     * Returns <code>true</code> if the value is approximately equal to 0.
     *
     * @param value The float value.
     * @return <code>true</code> if the value is zero and <code>false</code> if the value is different of zero.
     */
    public static boolean isAlmostZero(float value) {
        return isAlmostZero(value, EPSILON);
    }

    /**
     * Returns <code>true</code> if the value is approximately equal to 0.
     *
     * @param value     The float value.
     * @param tolerance The tolerance.
     * @return <code>true</code> if the value is zero and <code>false</code> if the value is different of zero.
     */
    public static boolean isAlmostZero(float value, float tolerance) {
        // Inclusive, so a value exactly equal to the tolerance counts as zero. NaN never does.
        return Math.abs(value) <= tolerance;
    }

    /**
     * Returns <code>true</code> if the values are approximately equal.
     *
     * @param a A float value.
     * @param b A float value.
     * @return <code>true</code> if the values are almost equals and <code>false</code> if the values are different.
     */
    public static boolean isAlmostEquals(float a, float b) {
        return isAlmostEquals(a, b, EPSILON);
    }

    /**
     * Returns <code>true</code> if the values are approximately equal.
     *
     * @param a         A float value.
     * @param b         A float value.
     * @param tolerance The tolerance.
     * @return <code>true</code> if the values are almost equals and <code>false</code> if the values are different.
     */
    public static boolean isAlmostEquals(float a, float b, float tolerance) {
        // Also inclusive. The tolerance is absolute, not scaled by the magnitude of a and b.
        return Math.abs(a - b) <= tolerance;
    }

    /**
     * Normalizes the angle value to between minus PI and PI.
     *
     * @param radians The radians angle value.
     * @return The normalized angle value.
     */
    public static float normalizeAngle(float radians) {
        // The result lies in [-PI, PI). For 4 rad, floor(1.14) = 1, giving 4 - 2·PI, about -2.28.
        return (radians - (floor((radians + PI) / (PI * 2)) * PI * 2));
    }

    /**
     * Clamps a float value between a minimum float and maximum float value.
     *
     * @param value The value;
     * @param min   The minimum value.
     * @param max   The maximum value.
     * @return The clamped value.
     */
    public static float clamp(float value, float min, float max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Clamps a value between a minimum int and maximum int value.
     *
     * @param value The value;
     * @param min   The minimum value.
     * @param max   The maximum value.
     * @return The clamped value.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Returns the next higher power of two; for example, if you input 3, you get 4, and if you input 4 you also get 4.
     *
     * @param value An integer value.
     * @return The power of two.
     */
    public static int nextPowerOfTwo(int value) {
        // Decrementing first lets exact powers map to themselves. The shifts copy the highest set
        // bit into every lower bit, and adding 1 carries into the next power. Example: 5 becomes 4
        // = 0b100, then 0b111, then 8. Zero and negative inputs give 0.
        value--;
        value |= (value >> 1);
        value |= (value >> 2);
        value |= (value >> 4);
        value |= (value >> 8);
        value |= (value >> 16);
        return value + 1;
    }

    /**
     * Returns the next lowest power of two; for example, if you input 5, you get 4.
     *
     * @param value An integer value.
     * @return The power of two.
     */
    public static int previousPowerOfTwo(int value) {
        // Decrementing first makes the result strictly lower for exact powers, so 5 gives 4 but 4
        // gives 2. After the bit smear, value - (value >> 1) keeps only the highest bit.
        value--;
        value |= (value >> 1);
        value |= (value >> 2);
        value |= (value >> 4);
        value |= (value >> 8);
        value |= (value >> 16);
        value = (value - (value >> 1));
        return value;
    }

    public static int sign(float number) {
        return number < 0 ? -1 : (number > 0 ? 1 : 0);
    }

    /**
     * Convert radian to degree.
     *
     * @param value The radian angle.
     * @return The degree angle.
     */
    public static float toDegrees(float value) {
        return value * RAD2DEG;
    }

    /**
     * Convert degree to radian.
     *
     * @param value The degree angle.
     * @return The radian angle.
     */
    public static float toRadians(float value) {
        return value * DEG2RAD;
    }

}
