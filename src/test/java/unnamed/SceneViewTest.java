/*
 * Exercises SceneView directly on a 200 by 200 screen. It covers edges made by runCommand, node
 * creation with addRoute, step-wise moves, pushing back during resizeNode and the hit it reports,
 * directions, camera offsets, debug drawing and Collision.test itself. The helpers build pixel
 * boxes and nodes and read node positions rounded to pixels.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

public class SceneViewTest {
	private final Owner owner = new Owner();
	private final SceneView scene = owner.scene;

	public SceneViewTest() {
		// The screen size set here is what SetSize_2 would store.
		owner.screen.width = 200;
		owner.screen.height = 200;
	}

	private static IntBuffer ints(int[] v) {
		IntBuffer b = new IntBuffer(v.length);
		for (int i = 0; i < v.length; ++i) {
			b.append(v[i]);
		}
		return b;
	}

	// An axis-aligned box from (x0,y0) to (x1,y1) in pixels.
	private static Shape box(int x0, int y0, int x1, int y1) {
		// Corners in the order top-left, top-right, bottom-right, bottom-left.
		return DrawUtil.toShape(ints(new int[]{x0, y0, x1, y0, x1, y1, x0, y1}));
	}

	private int node(int x, int y) {
		// The third value 7 becomes the node's kind, and the return value is the new node's index.
		return scene.addRoute(owner, ints(new int[]{x, y, 7}));
	}

	private Page page(int i) {
		return (Page)scene.nodes.items[i];
	}

	private int px(int i) {
		// Rounded to the nearest pixel.
		return FixedMath.round(page(i).x);
	}

	private int py(int i) {
		return FixedMath.round(page(i).y);
	}

	@Test
	public void runCommandClosesOutlineAgainstEachEdge() {
		// edge, line x0,y0,x1,y1, start x,y, move x,y (script y up), stop x,y
		int[][] cases = {{0, 0, 50, 200, 50, 100, 70, 0, 20, 100, 58}, {1, 150, 0, 150, 200, 120, 100, 20, 0, 134, 100},
			{2, 0, 150, 200, 150, 100, 130, 0, -20, 100, 142}, {3, 50, 0, 50, 200, 80, 100, -20, 0, 66, 100}};
		// Each case starts from an empty scene, so only that case's edge can stop the node.
		// Example, edge 0: with a line at y 50, a node at (100,70) moved up by 20 stops at y 58.
		for (int c = 0; c < cases.length; ++c) {
			int[] k = cases[c];
			scene.reset();
			scene.runCommand(k[0], ints(new int[]{k[1], k[2], k[3], k[4]}));
			scene.setSelected(node(k[5], k[6]));
			scene.resizeNode(0, k[7], k[8]);
			assertEquals("edge " + k[0], k[9], px(0));
			assertEquals("edge " + k[0], k[10], py(0));
		}
	}

	@Test
	public void addRouteIndexesAndMoveNodeTeleports() {
		// Indices follow the order in which nodes are added.
		assertEquals(0, node(10, 20));
		assertEquals(1, node(30, 40));
		assertEquals(7, page(1).kind);
		// The shape's position follows the node's fixed-point y.
		assertEquals(FixedMath.toFixed(20), page(0).shape.getPosition().y);
		scene.moveNode(1, 55, 66);
		assertEquals(FixedMath.toFixed(55), page(1).x);
		assertEquals(FixedMath.toFixed(66), page(1).y);
		assertEquals(FixedMath.toFixed(55), page(1).shape.getPosition().x);
		assertEquals(FixedMath.toFixed(66), page(1).shape.getPosition().y);
	}

	@Test
	public void computeMoveStepsAndClampsToBounds() {
		node(100, 100);
		// absolute target 30 right and 40 up on screen: distance 50
		MoveState s = scene.computeMove(0, 130, 60, 10, false, 3);
		// At speed 10 the 50 pixels take 5 steps of 6 right and 8 up, so y in pixels falls by 8 on
		// each step.
		assertEquals(5, s.steps);
		assertEquals(FixedMath.toFixed(6), s.stepX);
		assertEquals(FixedMath.toFixed(8), s.stepY);
		for (int i = 1; i <= 5; ++i) {
			// The five moving steps report false; the sixth call reports the move finished.
			assertFalse(scene.stepMove(s));
			assertEquals(100 + 6 * i, px(0));
			assertEquals(100 - 8 * i, py(0));
		}
		assertTrue(scene.stepMove(s));
		assertEquals(130, px(0));
		scene.camera.bounds = box(0, 0, 150, 150);
		// The target x of 400 lies outside the bounds, so the node stops at the box edge, 150.
		s = scene.computeMove(0, 400, 60, 10, false, 0);
		while (!scene.stepMove(s)) {
		}
		assertEquals(150, px(0));
		assertEquals(60, py(0));
		// a target closer than the speed is reached in one step
		s = scene.computeMove(0, -3, 4, 10, true, 0);
		assertEquals(1, s.steps);
		scene.stepMove(s);
		// The relative move (-3,4) from (150,60) lands at (147,64).
		assertEquals(147, px(0));
		assertEquals(64, py(0));
	}

	@Test
	public void resizeNodePushesBackAndReportsHits() {
		// Node 0 is selected, node 1 sits 40 to its right, the sensor box lies to its left and an
		// edge line runs at y 80 above it.
		scene.setSelected(node(100, 100));
		node(140, 100);
		Marker sensor = new Marker();
		sensor.shape = box(60, 80, 80, 120);
		scene.sensors.add(sensor);
		scene.runCommand(0, ints(new int[]{0, 80, 200, 80}));
		scene.resizeNode(0, 12, 0);
		// Moving 12 right into node 1 leaves the node at 108 and reports kind 0, index 1.
		assertEquals(108, px(0));
		assertEquals(0, scene.hitKind());
		assertEquals(1, scene.hitIndex());
		scene.resizeNode(0, -20, 0);
		// Moving 20 left stops against the sensor at 96 and clears the hit.
		assertEquals(96, px(0));
		assertEquals(-1, scene.hitKind());
		scene.resizeNode(0, 0, 16);
		// Moving 16 up stops below the edge line at 88.
		assertEquals(88, py(0));
		// door, enemy and pickup all hit the node; the reported kind follows the priority
		Shape door = box(90, 70, 100, 100), enemy = box(90, 70, 100, 100), pickup = box(90, 70, 100, 100);
		scene.doors.add(box(0, 150, 10, 160));
		scene.doors.add(door);
		scene.enemies.add(enemy);
		scene.pickups.add(box(0, 150, 10, 160));
		scene.pickups.add(box(0, 150, 10, 160));
		scene.pickups.add(pickup);
		// Each pass expects the highest-priority hit still on, then switches that shape off: door
		// (kind 1, index 1), enemy (2, 0), pickup (3, 2), then nothing.
		int[] kinds = {1, 2, 3, -1}, indexes = {1, 0, 2, -1};
		Shape[] off = {door, enemy, pickup};
		for (int i = 0; i < 4; ++i) {
			scene.refreshDrag();
			assertEquals(kinds[i], scene.hitKind());
			assertEquals(indexes[i], scene.hitIndex());
			if (i < 3) {
				off[i].active = false;
			}
		}
		door.active = true;
		scene.refreshDrag();
		// clearHits empties the hit that refreshDrag has just found.
		scene.clearHits();
		assertEquals(-1, scene.hitKind());
		assertEquals(-1, scene.hitIndex());
		scene.refreshDrag();
		// reset clears the hit, the selection and every list.
		scene.reset();
		assertEquals(-1, scene.hitKind());
		assertEquals(-1, scene.getSelected());
		assertEquals(0, scene.nodes.size + scene.sensors.size + scene.doors.size + scene.enemies.size + scene.pickups.size);
		scene.setSelected(node(100, 100));
		scene.resizeNode(0, 0, 16);
		// With the edge line gone, the same 16 up now reaches 84.
		assertEquals(84, py(0));
		// with nothing to push it back, the camera bounds still stop the node
		scene.camera.bounds = box(0, 0, 110, 200);
		scene.resizeNode(0, 20, 0);
		assertEquals(110, px(0));
	}

	@Test
	public void directionCameraAndSelection() {
		node(100, 100);
		int[][] to = {{100, 50, 0}, {150, 100, 1}, {100, 150, 2}, {50, 100, 3}, {130, 130, 1}, {70, 70, 3}};
		for (int i = 0; i < to.length; ++i) {
			// Direction 0 is up, 1 right, 2 down and 3 left; the diagonals (130,130) and (70,70)
			// give 1 and 3.
			assertEquals(to[i][2], scene.directionBetween(0, node(to[i][0], to[i][1])));
		}
		scene.setOffset(5, 6);
		assertEquals(6, scene.viewOffset.y);
		// centerOn moves the view offset to node 2 at (150,100).
		scene.centerOn(2);
		assertEquals(150, scene.viewOffset.x);
		assertEquals(100, scene.viewOffset.y);
		owner.screen.width = 400;
		// At width 400 the centre x is held between 88 and 312: 10 gives 88, 390 gives 312, and
		// values in between pass through.
		int[] offsets = {10, 88, 200, 312, 390}, centres = {88, 88, 200, 312, 312};
		for (int i = 0; i < offsets.length; ++i) {
			scene.setOffset(offsets[i], 0);
			assertEquals(centres[i], scene.centerX());
		}
		// setSelected takes any index here, and getSelected returns it.
		scene.setSelected(4);
		assertEquals(4, scene.getSelected());
	}

	@Test
	public void drawDebugDrawsEachLayerInItsColour() {
		final StringBuffer log = new StringBuffer();
		// Logs each colour in hex and each line as a bar, except the very first line, which logs
		// its start point; the string thus counts the lines drawn in each colour.
		Graphics g = new Graphics() {
			public void setColor(int c) {
				log.append(' ').append(Integer.toHexString(c)).append(':');
			}

			public void drawLine(int x0, int y0, int x1, int y1) {
				log.append(log.indexOf("(") < 0 ? "(" + x0 + "," + y0 + ")" : "|");
			}
		};
		scene.runCommand(2, ints(new int[]{0, 150, 200, 150}));
		Marker on = new Marker(), off = new Marker();
		on.shape = box(0, 0, 10, 10);
		off.shape = box(0, 0, 10, 10);
		off.active = false;
		scene.sensors.add(off);
		scene.sensors.add(on);
		scene.pickups.add(box(0, 0, 10, 10));
		Shape enemy = box(0, 0, 10, 10);
		enemy.active = false;
		scene.enemies.add(enemy);
		scene.doors.add(box(0, 0, 10, 10));
		// This node, the off sensor and the enemy are inactive.
		page(node(50, 60)).active = false;
		node(100, 100);
		scene.camera.bounds = box(0, 0, 200, 200);
		scene.drawDebug(g, 3, 4);
		// The first line starts at (0,150), shifted by the draw offset (3,4).
		assertEquals(" ff:(3,154)||| ff00:|||| ff0000:|||| ffff:|||| ffff00:|||| ff00ff:|||||||| ffffff:||||", log.toString());
	}

	@Test
	public void collisionRules() {
		// Two 20-pixel boxes centred on the origin; b is moved to x 15, so it overlaps a by 5.
		Shape a = box(-10, -10, 10, 10), b = box(-10, -10, 10, 10);
		b.getPosition().x = FixedMath.toFixed(15);
		HitResult hit = Collision.test(a, b, new Point());
		assertTrue(hit.overlapping);
		assertFalse(hit.touching);
		// The push moves a 5 to the left, the shorter way out.
		assertEquals(FixedMath.toFixed(-5), hit.push.x);
		assertEquals(0, hit.push.y);
		// At offset (17,-18) the x overlap is 18 and the y overlap is 2, so a is pushed 2 along
		// the y axis.
		hit = Collision.test(a, b, new Point(FixedMath.toFixed(17), FixedMath.toFixed(-18)));
		assertEquals(0, hit.push.x);
		assertEquals(FixedMath.toFixed(-2), hit.push.y);
		// An offset of -5 puts a's right edge at 5, exactly on b's left edge: touching with no
		// depth.
		hit = Collision.test(a, b, new Point(FixedMath.toFixed(-5), 0));
		assertTrue(hit.touching);
		assertFalse(hit.overlapping);
		assertEquals(0, hit.push.x);
		// One pixel further leaves a gap.
		hit = Collision.test(a, b, new Point(FixedMath.toFixed(-6), 0));
		assertFalse(hit.touching || hit.overlapping);
		// a shape inside another is pushed all the way out, the shorter way
		hit = Collision.test(box(0, 35, 10, 45), box(-50, 0, 60, 50), new Point());
		// The inner box is 15 from the outer box's bottom and 35 from its top, so it is pushed 15
		// in positive y.
		assertEquals(FixedMath.toFixed(15), hit.push.y);
		// inactive node, sensor and door are passed through
		scene.setSelected(node(100, 100));
		page(node(140, 100)).active = false;
		Marker sensor = new Marker();
		sensor.shape = box(150, 90, 160, 110);
		sensor.active = false;
		scene.sensors.add(sensor);
		Shape door = box(130, 90, 140, 110);
		door.active = false;
		scene.doors.add(door);
		// Moving 50 right passes the inactive node, door and sensor, ending at 150 with no hit.
		scene.resizeNode(0, 50, 0);
		assertEquals(150, px(0));
		assertEquals(-1, scene.hitKind());
	}
}
