/*
 * Holds a 2D scene as six object lists and moves the node shapes through it. Blockers are built by
 * closing outlines against a screen edge, and nodes are added by addRoute. Nodes move at once
 * through moveNode or resizeNode, or over several steps: computeMove plans a MoveState and
 * stepMove advances it. Moving the selected node pushes its offset back out of other nodes,
 * sensors and blockers and records which node, door, enemy or pickup it touched; hitKind and
 * hitIndex report that until clearHits or the next test. Positions are fixed-point, converted with
 * FixedMath, and most methods share the scratch point, so they are not re-entrant.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SceneView {
	private ObjectList blockers = new ObjectList();
	ObjectList sensors = new ObjectList();
	ObjectList pickups = new ObjectList();
	ObjectList enemies = new ObjectList();
	ObjectList doors = new ObjectList();
	ObjectList nodes = new ObjectList();
	/**
	 * Reusable point written by computeMove, resizeNode, refreshDrag and resolveCollisions; its
	 * value holds only until the next of these calls.
	 */
	private Point scratch = new Point();
	/**
	 * Node last moved while selected, with its requested offset before collisions; refreshDrag
	 * replays that offset. It is null until then, and reset does not clear it.
	 */
	private Page dragged;
	private Point dragOffset = new Point();
	Owner owner;
	Point viewOffset = new Point(0, 0);
    /**
     * Index of the last item in each layer touched by the latest collision test, or -1 for none.
     */
    private int hitPickup = -1;
    private int hitEnemy = -1;
    private int hitDoor = -1;
    private int hitNode = -1;
	Viewport camera = new Viewport();
	/**
	 * Node index skipped by collision tests and given collision handling in resizeNode; -1 means
	 * none.
	 */
	private int selected = -1;
	/**
	 * Thirty-two slots, each created with a reference back to this view; swapSlots reorders them
	 * in place.
	 */
	Slot[] slots = new Slot[32];
	int slotCount = 0;

	public SceneView() {
		for (int i = 0; i < this.slots.length; ++i) {
			this.slots[i] = new Slot(this);
		}
	}

	// Closes the outline against one screen edge: 0 top, 1 right, 2 bottom, 3 left.
	public final void runCommand(int edge, IntBuffer points) {
		// points holds x,y pairs, so the last x is at size - 2 and the last y at size - 1; each is
		// read before the appends grow the buffer.
		SlotResolver screen = SlotResolver.get(this.owner);
		int width = screen.getWidth();
		int height = screen.getHeight();
		switch (edge) {
			case 0: {
				int firstX = points.values[0];
				// Adds (last x, 0) then (first x, 0), so the polygon runs back along the top edge
				// to its start.
				points.append(points.values[points.size - 2]);
				points.append(0);
				points.append(firstX);
				points.append(0);
				this.blockers.add(DrawUtil.toShape(points));
			} break;

			case 1: {
				int firstY = points.values[1];
				int lastY = points.values[points.size - 1];
				// The right edge closes with (width, last y) then (width, first y); the left edge
				// below uses x 0 the same way.
				points.append(width);
				points.append(lastY);
				points.append(width);
				points.append(firstY);
				this.blockers.add(DrawUtil.toShape(points));
			} break;

			case 2: {
				int firstX = points.values[0];
				points.append(points.values[points.size - 2]);
				points.append(height);
				points.append(firstX);
				points.append(height);
				this.blockers.add(DrawUtil.toShape(points));
			} break;

			case 3: {
				int firstY = points.values[1];
				int lastY = points.values[points.size - 1];
				points.append(0);
				points.append(lastY);
				points.append(0);
				points.append(firstY);
				this.blockers.add(DrawUtil.toShape(points));
				return;
			}

			// Any other edge adds no blocker and leaves points unchanged.
			default: {
				return;
			}
		}
	}

	public final int addRoute(PathSource source, IntBuffer route) {
		// Eight vertices around the origin, spanning -16 to 16 in x and -8 to 8 in y; each node is
		// this outline moved to its route position.
		int[] diamond = new int[]{-4, -8, -16, -4, -16, 4, -4, 8, 4, 8, 16, 4, 16, -4, 4, -8};
		IntBuffer outline = new IntBuffer(diamond.length + 1);
		for (int i = 0; i < diamond.length; ++i) {
			outline.append(diamond[i]);
		}
		Page node = new Page(source, DrawUtil.toShape(outline), this.camera);
		// route holds x, y and a kind at indexes 0 to 2; the position is converted to fixed point.
		node.setPosition(FixedMath.toFixed(route.values[0]), FixedMath.toFixed(route.values[1]));
		node.kind = route.values[2];
		// The returned index is the node's place in nodes, which the other node methods take; it
		// stays valid until reset clears the list.
		int index = this.nodes.size;
		this.nodes.add(node);
		return index;
	}

	/**
	 * Plans a move of node index to (x, y), or by (x, y) when relative, at speed pixels per step,
	 * without moving it; stepMove applies the result one step per call.
	 */
	public final MoveState computeMove(int index, int x, int y, int speed, boolean relative, int animation) {
		Page node = (Page)this.nodes.items[index];
		Point position = node.shape.getPosition();
		int mx = FixedMath.toFixed(x);
		int my = FixedMath.toFixed(y);
		int fixedSpeed = FixedMath.toFixed(speed);
		this.scratch.x = relative ? position.x + mx : mx;
		this.scratch.y = relative ? position.y + my : my;
		// The target is kept inside the camera viewport first.
		this.camera.constrain(this.scratch);
		// A zero x or y keeps the node's current coordinate on that axis in both modes, so 0
		// cannot serve as an absolute target.
		if (mx == 0) {
			this.scratch.x = node.x;
		}
		if (my == 0) {
			this.scratch.y = node.y;
		}
		// scaled down before squaring to keep the fixed-point product in range
		int dx = this.scratch.x - node.x >> 2;
		// dy is taken from target to node, the reverse of dx, so y is flipped against x.
		int dy = node.y - this.scratch.y >> 2;
		int distance = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy)) << 2;
		MoveState state = new MoveState();
		state.node = index;
		state.animation = animation;
		// The step count is truncated, but is at least one, so a target closer than the speed is
		// reached in one step. A distance of 50 at speed 10 gives 5 steps, each moving 6 pixels in
		// x and 8 in y.
		state.steps = FixedMath.toInt(FixedMath.div(distance, fixedSpeed));
		if (state.steps == 0) {
			state.steps = 1;
		}
		int fixedSteps = FixedMath.toFixed(state.steps);
		// The per-step offsets restore the factor of four removed before squaring and share the
		// distance evenly over the steps.
		state.stepX = FixedMath.div(dx << 2, fixedSteps);
		state.stepY = FixedMath.div(dy << 2, fixedSteps);
		return state;
	}

	/**
	 * Places node index at (x, y) in whole pixels at once, with no viewport limit and no collision
	 * test.
	 */
	public final void moveNode(int index, int x, int y) {
		int mx = FixedMath.toFixed(x);
		int my = FixedMath.toFixed(y);
		Page node = (Page)this.nodes.items[index];
		node.setPosition(mx, my);
	}

	/**
	 * Moves node index by (x, y) pixels. For the selected node the offset is first limited by the
	 * viewport and collisions, and the hit fields are updated; any other node moves by the raw
	 * fixed-point offset.
	 */
	public final void resizeNode(int index, int x, int y) {
		int dx = FixedMath.toFixed(x);
		int dy = FixedMath.toFixed(y);
		Page node = (Page)this.nodes.items[index];
		if (index == this.selected) {
			this.scratch.x = dx;
			this.scratch.y = dy;
			Point delta = this.scratch;
			Point origin = node.shape.getPosition();
			// x is added but y is subtracted, the same flip computeMove uses.
			node.target.x = node.x + delta.x;
			node.target.y = node.y - delta.y;
			node.viewport.constrain(node.target);
			delta.x = node.target.x - origin.x;
			delta.y = node.target.y - origin.y;
			// An axis with no requested movement gets no offset, even if the viewport limit
			// changed it.
			if (x == 0) {
				this.scratch.x = 0;
			}
			if (y == 0) {
				this.scratch.y = 0;
			}
			// Saved before resolveCollisions changes scratch, so refreshDrag can test the same
			// requested offset again.
			this.dragged = node;
			this.dragOffset.x = this.scratch.x;
			this.dragOffset.y = this.scratch.y;
			this.resolveCollisions(node.shape, this.scratch);
			// The tested offset, pushed or not, is turned into a position, constrained by the
			// viewport, and turned back into an offset with y flipped again; the node moves by it.
			Point pushed = this.scratch;
			Point position = node.shape.getPosition();
			pushed.x = position.x + pushed.x;
			pushed.y = position.y + pushed.y;
			node.viewport.constrain(pushed);
			pushed.x -= node.x;
			pushed.y = node.y - pushed.y;
			dx = this.scratch.x;
			dy = this.scratch.y;
		}
		node.move(x, y, dx, dy, -1);
	}

	/**
	 * Returns false after moving one step, or true once no steps remain; a 5-step move returns
	 * false five times, then true.
	 */
	public final boolean stepMove(MoveState s) {
		if (s.steps <= 0) {
			return true;
		}
		--s.steps;
		Page node = (Page)this.nodes.items[s.node];
		node.move(s.stepX, s.stepY, s.stepX, s.stepY, s.animation);
		return false;
	}

	public final int directionBetween(int from, int to) {
		Point fromPosition = ((Page)this.nodes.items[from]).shape.getPosition();
		Point toPosition = ((Page)this.nodes.items[to]).shape.getPosition();
		int dx = toPosition.x - fromPosition.x;
		int dy = toPosition.y - fromPosition.y;
		// Horizontal wins when its distance is at least the vertical one, giving 1 or 3 by the
		// sign of dx, else 2 or 0 by the sign of dy; dx 5 and dy -5 give 1, and equal positions
		// also give 1.
		return FixedMath.abs(dx) >= FixedMath.abs(dy) ? (dx >= 0 ? 1 : 3) : (dy >= 0 ? 2 : 0);
	}

	public final void setOffset(int offsetX, int offsetY) {
		this.viewOffset.x = offsetX;
		this.viewOffset.y = offsetY;
	}

	public final void centerOn(int index) {
		Point position = ((Page)this.nodes.items[index]).shape.getPosition();
		// Stored without viewport or screen limits; centerX applies a limit when it reads the
		// offset.
		this.viewOffset.x = FixedMath.round(position.x);
		this.viewOffset.y = FixedMath.round(position.y);
	}

	public final int centerX() {
		int screenWidth = Settings.getInt("ScreenW");
		ScreenInfo screen = SlotResolver.get(this.owner);
		int width = screen.getWidth();
		int half = screenWidth / 2;
		// When the scroll half - viewOffset.x lies between screenWidth - width and 0, the result
		// equals viewOffset.x; otherwise the scroll is held at that limit and the result shifts by
		// the excess.
		int clamped = DrawUtil.clamp(half - this.viewOffset.x, screenWidth - width, 0);
		return half - clamped;
	}

	public final void setSelected(int index) {
		this.selected = index;
	}

	public final int getSelected() {
		return this.selected;
	}

	public final void refreshDrag() {
		if (this.dragged == null) {
			return;
		}
		this.scratch.x = this.dragOffset.x;
		this.scratch.y = this.dragOffset.y;
		// Only the hit fields are kept from this test; the pushed offset left in scratch is not
		// applied to the node.
		this.resolveCollisions(this.dragged.shape, this.scratch);
	}

	public final int hitKind() {
		// Priority is node, then door, enemy and pickup, so only the first kind touched is
		// reported; hitIndex follows the same order, giving an index into the matching list.
		if (this.hitNode >= 0) {
			return 0;
		}
		if (this.hitDoor >= 0) {
			return 1;
		}
		if (this.hitEnemy >= 0) {
			return 2;
		}
		if (this.hitPickup >= 0) {
			return 3;
		}
		return -1;
	}

	public final int hitIndex() {
		if (this.hitNode >= 0) {
			return this.hitNode;
		}
		if (this.hitDoor >= 0) {
			return this.hitDoor;
		}
		if (this.hitEnemy >= 0) {
			return this.hitEnemy;
		}
		if (this.hitPickup >= 0) {
			return this.hitPickup;
		}
		return -1;
	}

	public final void reset() {
		this.blockers.clear();
		this.sensors.clear();
		this.pickups.clear();
		this.enemies.clear();
		this.doors.clear();
		this.nodes.clear();
		// The drag state, view offset and slots are left as they are.
		this.selected = -1;
		this.clearHits();
	}

	public final void clearHits() {
		this.hitPickup = -1;
		this.hitEnemy = -1;
		this.hitDoor = -1;
		this.hitNode = -1;
	}

	// Tests the shape moved by the offset against every layer; nodes, sensors and blockers push it back.
	private void resolveCollisions(Shape query, Point position) {
		// Both callers pass scratch itself as position, so this copy is a no-op for them; the
		// result is written back at the end.
		this.scratch.x = position.x;
		this.scratch.y = position.y;
		this.hitNode = -1;
		int i = 0;
		while (i < this.nodes.size) {
			Page node = (Page)this.nodes.items[i];
			// The selected node is skipped, since it is the one being moved.
			if (i != this.selected && node.active) {
				HitResult hit = Collision.test(query, node.shape, this.scratch);
				if (hit.overlapping || hit.touching) {
					// Pushes add up, so every later test, in this layer and the ones below, uses
					// the position already moved by earlier hits; hitNode keeps the last node
					// touched.
					this.scratch.x += hit.push.x;
					this.scratch.y += hit.push.y;
					this.hitNode = i;
				}
			}
			++i;
		}
		this.hitDoor = -1;
		i = 0;
		while (i < this.doors.size) {
			Shape door = (Shape)this.doors.items[i];
			if (door.active) {
				HitResult hit = Collision.test(query, door, this.scratch);
				if (hit.overlapping || hit.touching) {
					// Doors, enemies and pickups only record the last index touched and never push
					// the shape.
					this.hitDoor = i;
				}
			}
			++i;
		}
		this.hitEnemy = -1;
		i = 0;
		while (i < this.enemies.size) {
			Shape enemy = (Shape)this.enemies.items[i];
			if (enemy.active) {
				HitResult hit = Collision.test(query, enemy, this.scratch);
				if (hit.overlapping || hit.touching) {
					this.hitEnemy = i;
				}
			}
			++i;
		}
		this.hitPickup = -1;
		i = 0;
		while (i < this.pickups.size) {
			Shape pickup = (Shape)this.pickups.items[i];
			if (pickup.active) {
				HitResult hit = Collision.test(query, pickup, this.scratch);
				if (hit.overlapping || hit.touching) {
					this.hitPickup = i;
				}
			}
			++i;
		}
		i = 0;
		while (i < this.sensors.size) {
			Marker sensor = (Marker)this.sensors.items[i];
			Shape sensorShape = sensor.shape;
			// Sensors with no shape are skipped.
			if (sensor.active && sensorShape != null) {
				HitResult hit = Collision.test(query, sensorShape, this.scratch);
				if (hit.overlapping || hit.touching) {
					this.scratch.x += hit.push.x;
					this.scratch.y += hit.push.y;
				}
			}
			++i;
		}
		i = 0;
		while (i < this.blockers.size) {
			Shape blocker = (Shape)this.blockers.items[i];
			if (blocker.active) {
				HitResult hit = Collision.test(query, blocker, this.scratch);
				if (hit.overlapping || hit.touching) {
					this.scratch.x += hit.push.x;
					this.scratch.y += hit.push.y;
				}
			}
			++i;
		}
		position.x = this.scratch.x;
		position.y = this.scratch.y;
	}

	/**
	 * Draws each layer's outlines in its own colour at the given offset; sensors and nodes only
	 * when active, the other layers also when inactive, and the camera bounds last if set.
	 */
	void drawDebug(Graphics g, int offsetX, int offsetY) {
		int i;
		g.setColor(0x0000FF);
		for (i = 0; i < this.blockers.size; ++i) {
			DrawUtil.drawShape(g, (Shape)this.blockers.items[i], offsetX, offsetY);
		}
		g.setColor(0x00FF00);
		for (i = 0; i < this.sensors.size; ++i) {
			Marker sensor = (Marker)this.sensors.items[i];
			if (!sensor.active || sensor.shape == null) continue;
			DrawUtil.drawShape(g, sensor.shape, offsetX, offsetY);
		}
		g.setColor(0xFF0000);
		for (i = 0; i < this.pickups.size; ++i) {
			DrawUtil.drawShape(g, (Shape)this.pickups.items[i], offsetX, offsetY);
		}
		g.setColor(0x00FFFF);
		for (i = 0; i < this.enemies.size; ++i) {
			DrawUtil.drawShape(g, (Shape)this.enemies.items[i], offsetX, offsetY);
		}
		g.setColor(0xFFFF00);
		for (i = 0; i < this.doors.size; ++i) {
			DrawUtil.drawShape(g, (Shape)this.doors.items[i], offsetX, offsetY);
		}
		g.setColor(0xFF00FF);
		for (i = 0; i < this.nodes.size; ++i) {
			Page node = (Page)this.nodes.items[i];
			if (!node.active) continue;
			DrawUtil.drawShape(g, node.shape, offsetX, offsetY);
		}
		g.setColor(0xFFFFFF);
		if (this.camera.bounds != null) {
			DrawUtil.drawShape(g, this.camera.bounds, offsetX, offsetY);
		}
	}

	/**
	 * Both indexes must lie in 0 to 31; the slot objects are exchanged, not copied.
	 */
	void swapSlots(int first, int second) {
		Slot held = this.slots[first];
		this.slots[first] = this.slots[second];
		this.slots[second] = held;
	}
}
