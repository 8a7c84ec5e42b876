/*
 * Clamps a point into the axis-aligned box around the bounds shape's vertices, placed at the
 * shape's position; with no bounds the point is left unchanged.
 */
package unnamed;

// The camera: a point is kept inside the box around its bounds.
public final class Viewport {
	Shape bounds;

	public final void constrain(Point p) {
		if (this.bounds == null) {
			return;
		}
		Point position = this.bounds.getPosition();
		int left = Integer.MAX_VALUE;
		int top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int bottom = Integer.MIN_VALUE;
		for (int i = 0; i < this.bounds.xs.length; ++i) {
			left = Math.min(left, this.bounds.xs[i]);
			right = Math.max(right, this.bounds.xs[i]);
			top = Math.min(top, this.bounds.ys[i]);
			bottom = Math.max(bottom, this.bounds.ys[i]);
		}
		// Example: a bounds box from 0 to 150 at the origin turns an x of 400 into 150.
		p.x = DrawUtil.clamp(p.x, position.x + left, position.x + right);
		p.y = DrawUtil.clamp(p.y, position.y + top, position.y + bottom);
	}
}
