/*
 * A scene node with a fixed-point position, its collision shape, its viewport, a target point, an
 * active flag and a kind. setPosition is the one place that keeps x, y and the shape's position
 * equal.
 */
package unnamed;

// A node of the scene; x and y are fixed point and the shape follows them.
public final class Page {
	final PathSource source;
	final Shape shape;
	final Viewport viewport;
	int x;
	int y;
	final Point target = new Point();
	boolean active = true;
	int kind;

	public Page(PathSource source, Shape shape, Viewport viewport) {
		this.source = source;
		this.shape = shape;
		this.viewport = viewport;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		this.shape.getPosition().x = x;
		this.shape.getPosition().y = y;
	}

	// Script y points up, so dy is subtracted.
	public final void move(int dirX, int dirY, int dx, int dy, int animation) {
		// dx and dy are fixed point like x and y; from y 100, a dy of 8 moves the node to 92.
		this.setPosition(this.x + dx, this.y - dy);
	}
}
