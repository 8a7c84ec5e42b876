/*
 * Runs the main script through a real Owner and checks that it builds the scene, that ticks move
 * nodes and that host functions reach the SceneView. A probe script written during the test calls
 * each host function in turn and returns the collected results as one list. Each test must set
 * script, because the shared teardown destroys it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class OwnerTest {
	private final Owner owner = new Owner();
	private ScriptInstance script;

	/**
	 * Destroys the root script and runs the scripts once more, so the next test starts without it.
	 */
	@After
	public void endScript() {
		this.script.destroy();
		ScriptInstance.runAllScripts();
	}

	private int nodeX(int index) {
		// Node x in whole pixels, floored.
		return FixedMath.toInt(((Page)this.owner.scene.nodes.items[index]).x);
	}

	@Test
	public void mainScriptBuildsTheSceneAndMovesNodeOne() {
		this.script = this.owner.start("main");
		SceneView scene = this.owner.scene;
		// The main script has already set the size through SetSize_2.
		assertEquals(480, this.owner.screen.getWidth());
		// Counts of nodes, sensors, pickups, enemies and doors, then the selected index.
		assertEquals("2 1 1 1 1 0", scene.nodes.size + " " + scene.sensors.size + " " + scene.pickups.size + " "
			+ scene.enemies.size + " " + scene.doors.size + " " + scene.getSelected());
		for (int i = 0; i < 15; ++i) {
			assertTrue(this.owner.tick());
		}
		// After 15 ticks node 1 stands at x 150; 16 more ticks bring it to 90.
		assertEquals(150, this.nodeX(1));
		for (int i = 0; i < 16; ++i) {
			this.owner.tick();
		}
		assertEquals(90, this.nodeX(1));
		// The selected node stops at the sensor block.
		for (int i = 0; i < 40; ++i) {
			scene.resizeNode(0, 4, 0);
		}
		assertEquals(184, this.nodeX(0));
	}

	@Test
	public void hostFunctionsReachTheScene() throws Exception {
		this.script = this.owner.start("main");
		// The results are collected in order: selected node 0, direction 2, hit kind 0 and index 1
		// after the resize, none from ClearHits, kind -1 after clearing, 0 after RefreshDrag, then
		// centre x 88.
		Scripts.write("probe", new String[] {"Probe_0", "int 0; store 0; int 0; call GetSelected_0; add 0; int 0; int 1; int 0; call DirectionBetween_2; add 0\n"
			+ "int 1; int 100; int 160; int 0; call MoveNode_3; pop; int 0; int 4; int 0; int 0; call ResizeNode_3; pop\n"
			+ "int 0; call HitKind_0; add 0; int 0; call HitIndex_0; add 0; int 0; call ClearHits_0; add 0; int 0; call HitKind_0; add 0\n"
			+ "int 0; call RefreshDrag_0; pop; int 0; call HitKind_0; add 0; int 10; int 20; int 0; call SetOffset_2; pop\n"
			+ "int 0; call CenterX_0; add 0; int 0; call Reset_0; pop; load 0; ret"});
		ScriptInstance probe = ScriptInstance.create(this.owner, 8, 12, 16);
		probe.loadScript("probe", false);
		assertEquals("[0, 2, 0, 1, none, -1, 0, 88]", probe.call("Probe_0", null).toText());
		// Reset_0 at the end of the probe left no nodes.
		assertEquals(0, this.owner.scene.nodes.size);
		probe.destroy();
	}

	@Test
	public void unknownHostFunctionStopsTheTicks() throws Exception {
		Scripts.write("stray", new String[] {"Main_0", "int 0; call Nope_0"});
		this.script = this.owner.start("stray");
		// The unknown name throws inside the first tick, and the owner stays stopped on the next.
		assertFalse(this.owner.tick());
		assertFalse(this.owner.tick());
	}
}
