/*
 * Converts between the scripts' pixel coordinates and the 16.16 fixed point that shapes use.
 * toShape builds a shape from pixel pairs, and drawShape rounds a placed shape back to pixels to
 * draw it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DrawUtil {
	// A shape from x,y pixel pairs.
	public static Shape toShape(IntBuffer points) {
		// An odd trailing value has no partner and is ignored; six values give three vertices.
		int count = points.size / 2;
		int[] xs = new int[count];
		int[] ys = new int[count];
		for (int i = 0; i < count; ++i) {
			xs[i] = FixedMath.toFixed(points.values[2 * i]);
			ys[i] = FixedMath.toFixed(points.values[2 * i + 1]);
		}
		return new Shape(xs, ys);
	}

	public static int clamp(int value, int min, int max) {
		// Example: clamp(12, 0, 10) is 10 and clamp(-3, 0, 10) is 0.
		return value < min ? min : (value > max ? max : value);
	}

	// The shape's outline in pixels, moved by the offset.
	public static void drawShape(Graphics g, Shape shape, int offsetX, int offsetY) {
		Point position = shape.getPosition();
		int count = shape.xs.length;
		for (int i = 0; i < count; ++i) {
			// Each vertex is added to the placed position and rounded to the nearest pixel before
			// the pixel offset is added; the modulo draws the closing edge.
			int next = (i + 1) % count;
			g.drawLine(FixedMath.round(position.x + shape.xs[i]) + offsetX, FixedMath.round(position.y + shape.ys[i]) + offsetY,
				FixedMath.round(position.x + shape.xs[next]) + offsetX, FixedMath.round(position.y + shape.ys[next]) + offsetY);
		}
	}
}
