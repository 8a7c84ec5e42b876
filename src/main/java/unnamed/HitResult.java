/*
 * The outcome of Collision.test; a gap leaves both flags false and push at zero.
 */
package unnamed;

public final class HitResult {
	boolean overlapping;
	// The edges meet without depth.
	boolean touching;
	// The smallest move of the tested shape out of the other.
	final Point push = new Point();
}
