/*
 * Node index, animation, remaining step count and per-step fixed-point offsets.
 */
package unnamed;

// A step-wise move of one node.
public final class MoveState {
	int node;
	int animation;
	int steps;
	int stepX;
	int stepY;
}
