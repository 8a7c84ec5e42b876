/*
 * Decides whether two polygons in fixed point overlap, touch or are apart, and finds the shortest
 * push out. It takes the normal of every edge of both shapes as an axis and projects both shapes
 * onto it with project. It stops as soon as one axis shows a gap; otherwise the axis with the
 * least overlap sets the push. Only the first shape is displaced by the offset, so a move can be
 * tested before it is made.
 */
package unnamed;

// Separating axes between two polygons.
public final class Collision {
	// Tests a, moved by offset, against b.
	public static HitResult test(Shape a, Shape b, Point offset) {
		// A fresh result for every call; the gap return below hands back another new one with both
		// flags false and a zero push.
		HitResult hit = new HitResult();
		int ax = a.getPosition().x + offset.x;
		int ay = a.getPosition().y + offset.y;
		int bx = b.getPosition().x;
		int by = b.getPosition().y;
		// Smallest overlap found so far over all axes; the push is rewritten only when an axis
		// beats it.
		int least = Integer.MAX_VALUE;
		// Each shape's span on the axis: x the lowest, y the highest.
		Point spanA = new Point();
		Point spanB = new Point();
		// Side 0 takes its axes from a's edges, side 1 from b's; both shapes are projected on
		// every axis.
		for (int side = 0; side < 2; ++side) {
			Shape edges = side == 0 ? a : b;
			int count = edges.xs.length;
			for (int i = 0; i < count; ++i) {
				// The modulo closes the polygon: the last vertex pairs with the first.
				int next = (i + 1) % count;
				// The edge's normal, made one unit long.
				int normalX = edges.ys[i] - edges.ys[next];
				int normalY = edges.xs[next] - edges.xs[i];
				// Both parts are shifted down 4 bits before squaring so the sum fits an int, and
				// the root is shifted back up; a normal of (3,4) in fixed point gives a length of
				// 5 in fixed point.
				int length = FixedMath.sqrt(FixedMath.mul(normalX >> 4, normalX >> 4) + FixedMath.mul(normalY >> 4, normalY >> 4)) << 4;
				// An edge whose ends coincide gives no axis and would divide by zero, so it is
				// skipped.
				if (length == 0) {
					continue;
				}
				normalX = FixedMath.div(normalX, length);
				normalY = FixedMath.div(normalY, length);
				project(a, ax, ay, normalX, normalY, spanA);
				project(b, bx, by, normalX, normalY, spanB);
				// How far a must move down or up the axis to clear b; a negative way means a gap.
				int down = spanA.y - spanB.x;
				int up = spanB.y - spanA.x;
				int depth = Math.min(down, up);
				// One separating axis is enough to prove the shapes apart.
				if (depth < 0) {
					return new HitResult();
				}
				if (depth < least) {
					least = depth;
					// The push goes the shorter way: negative along the normal when moving down
					// clears sooner.
					int sign = down < up ? -1 : 1;
					hit.push.x = sign * FixedMath.mul(normalX, depth);
					hit.push.y = sign * FixedMath.mul(normalY, depth);
				}
			}
		}
		// A depth of exactly zero on the tightest axis counts as touching, not overlapping.
		hit.overlapping = least > 0;
		hit.touching = least == 0;
		return hit;
	}

	/**
	 * Stores in span the least (x) and greatest (y) dot product of the shape's placed vertices
	 * with the axis, both in fixed point.
	 */
	private static void project(Shape shape, int x, int y, int axisX, int axisY, Point span) {
		span.x = Integer.MAX_VALUE;
		span.y = Integer.MIN_VALUE;
		for (int i = 0; i < shape.xs.length; ++i) {
			int value = FixedMath.mul(x + shape.xs[i], axisX) + FixedMath.mul(y + shape.ys[i], axisY);
			span.x = Math.min(span.x, value);
			span.y = Math.max(span.y, value);
		}
	}
}
