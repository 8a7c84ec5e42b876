/*
 * Helpers for 16.16 fixed point, where 1 is 65536; products and quotients go through long so the
 * intermediate value keeps its high bits.
 */
package unnamed;

// 16.16 fixed-point arithmetic.
public final class FixedMath {
	public static int toFixed(int value) {
		return value << 16;
	}

	public static int toInt(int fixed) {
		// The arithmetic shift floors, so -1.5 becomes -2.
		return fixed >> 16;
	}

	public static int round(int fixed) {
		// Adds one half before the shift, so 2.5 rounds to 3 and -2.5 to -2.
		return fixed + 0x8000 >> 16;
	}

	public static int mul(int a, int b) {
		return (int)((long)a * b >> 16);
	}

	public static int div(int a, int b) {
		// The dividend is widened and shifted first so the quotient keeps 16 fraction bits; a zero
		// divisor throws ArithmeticException.
		return (int)(((long)a << 16) / b);
	}

	public static int abs(int fixed) {
		return fixed < 0 ? -fixed : fixed;
	}

	// The square root of a non-negative value, truncated.
	public static int sqrt(int fixed) {
		// Shifting by 16 more bits makes the integer root a fixed-point value: toFixed(4) becomes
		// 2^34, whose root 2^17 is toFixed(2).
		long square = (long)fixed << 16;
		long root = 0;
		// Digit-by-digit integer root: bit walks the even powers of two down from 2^46, which
		// covers any int shifted left by 16.
		for (long bit = 1L << 46; bit > 0; bit >>= 2) {
			if (square >= root + bit) {
				square -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
		}
		return (int)root;
	}
}
