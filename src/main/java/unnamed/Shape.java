/*
 * A polygon's vertex arrays with a mutable position and an active flag. getPosition returns the
 * point itself, so writing to it moves the shape.
 */
package unnamed;

// A polygon: vertices in fixed point, relative to the point the shape is placed at.
public final class Shape {
	final int[] xs;
	final int[] ys;
	private final Point position = new Point();
	boolean active = true;

	public Shape(int[] xs, int[] ys) {
		this.xs = xs;
		this.ys = ys;
	}

	public final Point getPosition() {
		return this.position;
	}
}
