/*
 * Compiles small bytecode scripts into the class path once, then loads them with
 * ScriptInstance.create and loadScript and drives them by synchronous call or by ticking
 * runAllScripts. The test class is itself the ScriptHost, so functions called from script code
 * that the script does not define arrive at invoke, which records the current tick or the
 * arguments into hostCalls. Every instance made is kept in created so the @After step can destroy
 * the live ones and run the scheduler until it reports done. Globals are static and shared across
 * tests, so tests that set them clear them before returning.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptInstanceTest implements ScriptHost {
	/**
	 * Trace compared as one string: the tick number plus a space for Tick_0, or the name followed
	 * by both argument texts for Record_2.
	 */
	private final StringBuffer hostCalls = new StringBuffer();
	private final ObjectList created = new ObjectList();
	/**
	 * Raised by ticks before each runAllScripts, so Tick_0 records which pass ran it; JUnit 4
	 * makes a fresh instance per test, so it restarts at 0.
	 */
	private int tick;

	@BeforeClass
	public static void writeScripts() throws Exception {
		// Runs once before all tests, writing each script as name.bin at the class path root where
		// loadScript finds it. In "life" each phase writes the global "phase", so the lifecycle
		// test can watch Construct_0, Main_0 and Destroy_0 run.
		Scripts.write("life", new String[] {
			"Construct_0", "str phase; int 1; str built; setm -2; int 0; ret",
			"Main_0", "str phase; int 1; str main; setm -2; int 0; call " + Scripts.YIELD + "; pop; str phase; int 1; str done; setm -2",
			"Destroy_0", "str phase; int 1; str destroyed; setm -2; int 0; ret"});
		// Endless loop that calls the host once per pass, so the trace shows exactly which ticks
		// it ran.
		Scripts.write("ticker", new String[] {"Main_0", "loop: int 0; call Tick_0; pop; int 0; call " + Scripts.YIELD + "; pop; jmp loop"});
		// Alternates host calls with sleep, wait and yield builtins, so the recorded ticks expose
		// how long each one suspends; Nap_0 is the wait driven by a synchronous call.
		Scripts.write("timing", new String[] {"Main_0", "int 0; call Tick_0; pop; int 125; int 0; call " + Scripts.SLEEP
			+ "; pop; int 0; call Tick_0; pop; int 2; int 0; call " + Scripts.WAIT + "; pop; int 0; call Tick_0; pop; int 0; call "
			+ Scripts.YIELD + "; pop; int 0; call Tick_0", "Nap_0", "int 2; int 0; call " + Scripts.WAIT + "; pop; str woke; ret"});
		// Pushes the instance held in global "other" as the argument of the builtin named next.
		String other = "str other; int 1; callv -2; int 0; call ";
		// Drops the builtin's result and yields, so each builtin in "boss" takes effect on its own
		// tick.
		String yield = "; pop; int 0; call " + Scripts.YIELD + "; pop\n";
		// Pauses all others, resumes them, pauses and resumes "other" alone, then destroys it:
		// five steps, one per tick.
		Scripts.write("boss", new String[] {"Main_0", "int 0; call " + Scripts.PAUSE_OTHERS + yield + "int 0; call "
			+ Scripts.RESUME_OTHERS + yield + other + Scripts.PAUSE_ONE + yield + other + Scripts.RESUME_ONE + yield + other + Scripts.DESTROY});
		// H_0 exists only in "lib", so Imp_0 succeeds only after its import and H_0 fails again
		// once Unl_0 unloads lib.
		Scripts.write("base", new String[] {"F_0", "str base; ret", "G_0", "str baseG; ret",
			"Imp_0", "str lib; int 0; call " + Scripts.IMPORT + "; pop; int 0; call H_0; ret", "Unl_0", "str lib; int 0; call " + Scripts.UNLOAD});
		Scripts.write("over", new String[] {"F_0", "str over; ret"});
		Scripts.write("lib", new String[] {"F_0", "str libF; ret", "H_0", "str libH; ret"});
		// Small functions, each checked by one test; in Glob_0 operand -2 of setm and callv
		// reaches the globals, while -1 keeps "lv" away from getGlobal.
		Scripts.write("vm", new String[] {
			"Pair_2", "store 1; store 0; int 0; store 2; load 0; add 2; load 1; add 2; load 2; ret",
			"Loads_0", "int 0; store 0; bool 1; add 0; tint 100000; add 0; str s; add 0; load 0; ret",
			"Ref_0", "int 5; store 0; addr 0; store 1; int 7; storev 1; int 9; store 1; load 0; ret",
			"J1_0", "bool 0; jf end; str no; end: ret",
			"J2_0", "int 1; jt end; str no; end: ret",
			"J3_0", "int 9; bool 0; jfc end; str no; end: ret",
			"J4_0", "int 9; int 3; int 3; jeq end; str no; end: ret",
			"J5_0", "int 9; int 3; int 4; jeq end; ret; end: str no; ret",
			"J6_0", "jmp end; str no; ret; end: int 6; ret",
			"Outer_1", "store 0; int 0; store 1; load 0; int 1; call Inner_1; add 1; load 0; add 1; load 1; ret",
			"Inner_1", "store 0; load 0; unary 15; ret",
			"Rec_0", "int 0; call Rec_0",
			"Mem_0", "int 0; store 0; int 7; int 2; storei 0; int 0; int 1; int 9; int 1; setmi 0; int 1; int 1; str x; setm 0\n"
				+ "int 1; int 1; calla 0; store 1; int 8; storev 1; int 0; int 5; member 1; add 0; int 2; int 1; callv 0; add 0; load 0; ret",
			"Unary_0", "int 0; store 0; bool 1; unary 10; add 0; int 0; call Nothing_0; unary 10; add 0; int 5; unary 15; add 0; load 0; ret",
			"BadOp_0", "str s; unary 15",
			"Bad_0", "bad",
			"Glob_0", "str gout; int 1; str gin; int 1; callv -2; unary 15; setm -2; str lv; int 1; int 6; setm -1; str lv; int 1; callv -1; ret",
			"Host_2", "int 0; call Record_2; pop; int 0; call Seven_0; ret",
			"Spawn_0", "int 9; int 13; int 17; int 0; call " + Scripts.SIZES + "; pop; str Kid; int 0; call " + Scripts.SPAWN + "1; ret",
			"Kid_0", "int 1; store 16; int 0; call " + Scripts.TO_TOP + yield + "int 0; call " + Scripts.LEAVE_CHAIN + yield + "loop: int 0; call "
				+ Scripts.YIELD + "; pop; jmp loop",
			"Outer2_0", "int 0; call Scoped_0; ret",
			"Scoped_0", "str Kid; int 0; call " + Scripts.SPAWN_SCOPED + "1; ret",
			"Lists_0", "int 0; store 0; int 1; add 0; int 2; add 0; load 0; int 3; int 0; call " + Scripts.PUSH + "; pop\n"
				+ "load 0; int 0; int 9; int 0; call " + Scripts.INSERT + "; pop; int 0; store 1\n"
				+ "load 0; int 1; int 0; call " + Scripts.REMOVE_AT + "; add 1; load 0; int 0; call " + Scripts.POP + "; add 1\n"
				+ "load 0; int 0; call " + Scripts.SIZE + "; add 1; str abcd; int 0; call " + Scripts.SIZE + "; add 1; load 0; add 1; load 1; ret",
			"Struct_0", "str Pt; str x,y; int 0; call " + Scripts.DEFINE + "; pop; int 0; store 0; addr 0; str Pt; int 0; call "
				+ Scripts.TYPE_LIST + "; pop\n" + "str y; int 1; int 4; setm 0; int 0; store 1; str y; int 1; callv 0; add 1; load 0; int 0; call "
				+ Scripts.SYMBOL_NAME + "; add 1; int -1; int 0; call " + Scripts.SYMBOL_NAME + "; add 1; load 1; ret",
			"NoMember_0", "str z; int 1; callv 0",
			"Convert_0", "int 0; store 0; int 42; int 0; call " + Scripts.TO_STRING + "; add 0; str 17; int 0; call " + Scripts.TO_INT
				+ "; add 0; load 0; int 0; call " + Scripts.TO_TEXT + "; add 0; int 0; call " + Scripts.OWN_NAME + "; add 0; load 0; ret",
			"Stats_0", "str a; int 1; int 1; setm -1; int 0; call " + Scripts.STATS + "; ret",
			"ByName_0", "str Pair; int 4; int 5; int 0; call " + Scripts.CALL_BY_NAME + "3; ret",
			"Kill_0", other + Scripts.DESTROY + "; pop; str after; ret"});
	}

	/**
	 * Every name but Seven_0 returns null, so a script calling Nothing_0 gets the host's null
	 * result back.
	 */
	public ScriptValue invoke(ScriptInstance script, String function, ScriptValue[] args) {
		if (function.equals("Tick_0")) {
			this.hostCalls.append(this.tick).append(' ');
		} else if (function.equals("Record_2")) {
			this.hostCalls.append(function).append(args[0].toText()).append(args[1].toText());
		} else if (function.equals("Seven_0")) {
			ScriptValue seven = new ScriptValue();
			seven.setInt(7);
			return seven;
		}
		return null;
	}

	/**
	 * The instance goes into created before loadScript, so one whose load throws is still seen by
	 * endInstances; the sizes 8, 12 and 16 are what getSizes reports back.
	 */
	private ScriptInstance load(String name, boolean executeMain) {
		ScriptInstance script = ScriptInstance.create(this, 8, 12, 16);
		this.created.add(script);
		script.loadScript(name, executeMain);
		return script;
	}

	/**
	 * The counter rises before the pass, so the first pass records tick 1.
	 */
	private void ticks(int count) {
		for (int i = 0; i < count; ++i) {
			++this.tick;
			ScriptInstance.runAllScripts();
		}
	}

	/**
	 * Integers become ints, strings become strings and anything else, such as a ScriptInstance,
	 * becomes an object, which is how instances reach scripts through globals.
	 */
	private static ScriptValue value(Object content) {
		ScriptValue value = new ScriptValue();
		if (content instanceof Integer) {
			value.setInt(((Integer)content).intValue());
		} else if (content instanceof String) {
			value.setString((String)content);
		} else {
			value.setObject(content);
		}
		return value;
	}

	/**
	 * Passes null arguments, for the functions that take none; lists render as "[a, b]".
	 */
	private static String text(ScriptInstance script, String function) {
		return script.call(function, null).toText();
	}

	/**
	 * fail throws an AssertionError, not a ScriptException, so a call that unexpectedly succeeds
	 * still fails the test.
	 */
	private static void assertError(ScriptInstance script, String function, String message) {
		try {
			script.call(function, null);
			fail(function);
		} catch (ScriptException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@After
	public void endInstances() {
		for (int i = 0; i < this.created.size(); ++i) {
			ScriptInstance script = (ScriptInstance)this.created.get(i);
			if (script.isAlive()) {
				script.destroy();
			}
		}
		// The body is empty on purpose: up to five passes run until runAllScripts returns true,
		// giving Destroy_0 handlers of destroyed instances time to finish.
		for (int i = 0; i < 5 && !ScriptInstance.runAllScripts(); ++i) {
		}
	}

	@Test
	public void loadRunsConstructThenMainOverTicksThenDestroy() {
		ScriptInstance script = this.load("life", true);
		assertEquals("built", ScriptInstance.getGlobal("phase").asString());
		assertFalse(ScriptInstance.runAllScripts());
		assertEquals("main", ScriptInstance.getGlobal("phase").asString());
		assertFalse(ScriptInstance.runAllScripts());
		assertEquals("destroyed", ScriptInstance.getGlobal("phase").asString());
		assertFalse(script.isAlive());
		assertTrue(ScriptInstance.runAllScripts());
		ScriptInstance.clearGlobal("phase");
	}

	@Test
	public void callPassesArgumentsAndReturnsTheResult() {
		ScriptInstance script = this.load("vm", false);
		// Pair_2 stores its arguments into locals 1 and 0 and returns them as a list, in argument
		// order.
		assertEquals("[3, x]", script.call("Pair_2", new ScriptValue[] {value(new Integer(3)), value("x")}).toText());
	}

	@Test
	public void loadsStoresAndReferences() {
		ScriptInstance script = this.load("vm", false);
		assertEquals("[true, 100000, s]", text(script, "Loads_0"));
		// STORE_VALUE writes through the reference, STORE replaces the reference itself.
		assertEquals("7", text(script, "Ref_0"));
	}

	@Test
	public void jumpsKeepOrDropTheirOperands() {
		// Each function returns what a jump left on the stack: J4_0 pushes 9, 3, 3 and returns 9,
		// so an equal jeq drops both compared values; J5_0 returns 3 from 9, 3, 4, so an unequal
		// jeq keeps one.
		ScriptInstance script = this.load("vm", false);
		assertEquals("false", text(script, "J1_0"));
		assertEquals("1", text(script, "J2_0"));
		assertEquals("9", text(script, "J3_0"));
		assertEquals("9", text(script, "J4_0"));
		assertEquals("3", text(script, "J5_0"));
		assertEquals("6", text(script, "J6_0"));
	}

	@Test
	public void callsReturnIntoTheCallersFrame() {
		ScriptInstance script = this.load("vm", false);
		// Inner_1's result, -5, comes before Outer_1's own local 0, 5, which shows the caller's
		// locals survive the nested call.
		assertEquals("[-5, 5]", script.call("Outer_1", new ScriptValue[] {value(new Integer(5))}).toText());
	}

	@Test
	public void memberPaths() {
		ScriptInstance script = this.load("vm", false);
		assertEquals("[[none, 9], 8, 7, [none, 5], 7]", text(script, "Mem_0"));
	}

	@Test
	public void unaryOperators() {
		ScriptInstance script = this.load("vm", false);
		assertEquals("[false, true, -5]", text(script, "Unary_0"));
	}

	@Test
	public void errors() {
		ScriptInstance script = this.load("vm", false);
		// Bad_0 compiles to opcode 0; Rec_0 calls itself with no base case until the function
		// stack limit is reached.
		assertError(script, "Bad_0", "Invalid command 0");
		assertError(script, "Missing_0", "Invalid function Missing_0");
		assertError(script, "Rec_0", "Function stack overflow");
		assertError(script, "BadOp_0", "Invalid operation -");
		try {
			// There is no absent.bin, so loading fails with error code 1.
			this.load("absent", false);
			fail();
		} catch (ScriptException e) {
			assertEquals(1, e.code);
		}
	}

	@Test
	public void globalsAndLocalValues() {
		ScriptInstance script = this.load("vm", false);
		// Glob_0 reads gin, 5, and writes a value derived from it to gout, -5 per the assertion;
		// it returns 6 from "lv", which was written with -1 and never becomes a global.
		ScriptInstance.setGlobal("gin", value(new Integer(5)));
		assertEquals("6", text(script, "Glob_0"));
		assertEquals(-5, ScriptInstance.getGlobal("gout").asInt());
		assertNull(ScriptInstance.getGlobal("lv"));
		ScriptInstance.clearGlobal("gout");
		ScriptInstance.clearGlobal("gin");
		assertNull(ScriptInstance.getGlobal("gout"));
	}

	@Test
	public void layeredImportedAndUnloadedScripts() {
		// With global "base" set to "over" during the load, F_0 resolves to over's version while
		// G_0 still comes from base; the global is needed only by loadScript, so it is cleared
		// right after.
		ScriptInstance.setGlobal("base", value("over"));
		ScriptInstance script = this.load("base", false);
		ScriptInstance.clearGlobal("base");
		assertEquals("over", text(script, "F_0"));
		assertEquals("baseG", text(script, "G_0"));
		assertEquals("libH", text(script, "Imp_0"));
		// Importing lib, which also defines F_0, leaves the layered F_0 in front.
		assertEquals("over", text(script, "F_0"));
		text(script, "Unl_0");
		assertError(script, "H_0", "Invalid function H_0");
	}

	@Test
	public void pauseResumeAndMessages() {
		// Created directly rather than through load, so that non-default sizes can be checked.
		ScriptInstance script = ScriptInstance.create(this, 10, 20, 30);
		this.created.add(script);
		script.loadScript("ticker", true);
		assertArrayEquals(new int[] {10, 20, 30}, script.getSizes());
		this.ticks(1);
		assertTrue(ScriptInstance.getOpCount() > 0);
		script.pause();
		assertTrue(script.isPaused());
		this.ticks(1);
		script.resume();
		// The pause raised sleepTicks, so the first tick after the resume is spent sleeping.
		this.ticks(2);
		assertEquals("1 4 ", this.hostCalls.toString());
		assertEquals("Script ticker", ScriptInstance.getCurrentMessages().get(0));
		assertEquals("Main_0", ScriptInstance.getCurrentMessages().get(1));
		script.destroy();
		assertFalse(script.isAlive());
	}

	@Test(timeout = 10000)
	public void sleepWaitAndYield() {
		// under call, a wait cannot span ticks, so it ends at once
		assertEquals("woke", text(this.load("timing", true), "Nap_0"));
		// Eight passes produce "1 4 6 7".
		this.ticks(8);
		assertEquals("1 4 6 7 ", this.hostCalls.toString());
	}

	@Test
	public void pauseResumeAndDestroyOthers() {
		// The four expected states follow the boss's pause and resume steps on ticks one to four,
		// and the fifth tick destroys "other".
		this.load("boss", true);
		ScriptInstance other = this.load("ticker", true);
		ScriptInstance.setGlobal("other", value(other));
		boolean[] paused = {true, false, true, false};
		for (int i = 0; i < paused.length; ++i) {
			this.ticks(1);
			assertEquals(paused[i], other.isPaused());
		}
		this.ticks(1);
		assertFalse(other.isAlive());
		// a Destroy_0 reached from a synchronous call runs without ending that call
		ScriptInstance.setGlobal("other", value(this.load("life", false)));
		assertEquals("after", text(this.load("vm", false), "Kill_0"));
		assertEquals("destroyed", ScriptInstance.getGlobal("phase").asString());
		ScriptInstance.clearGlobal("phase");
		ScriptInstance.clearGlobal("other");
	}

	@Test
	public void spawnedChildFollowsItsParentAndTheOwnerChain() {
		// Spawn_0 sets sizes, then spawns Kid and returns the child; Kid moves itself to the top
		// on its first tick and leaves the chain on its second, which is why root is inactive only
		// after tick 1.
		ScriptInstance root = this.load("vm", false);
		ScriptInstance child = (ScriptInstance)root.call("Spawn_0", null).getObject();
		assertSame(root, child.getRoot());
		assertTrue(child.isActive());
		this.ticks(1);
		assertTrue(child.isActive());
		assertFalse(root.isActive());
		this.ticks(1);
		assertTrue(root.isActive());
		root.pause();
		assertTrue(child.isPaused());
		root.resume();
		root.destroy();
		assertFalse(child.isAlive());
		// Scoped_0 spawns with the scoped builtin, and the child is already dead once that call
		// has returned.
		ScriptInstance scoped = (ScriptInstance)this.load("vm", false).call("Outer2_0", null).getObject();
		assertFalse(scoped.isAlive());
	}

	@Test
	public void listBuiltinsKeepTheirOwnCopies() {
		ScriptInstance script = this.load("vm", false);
		// From list [1, 2]: push 3, then insert 9 at 0 gives [9, 1, 2, 3]; removing index 1 yields
		// 1, popping yields 3, the size is then 2, "abcd" has size 4, and the list left is [9, 2].
		assertEquals("[1, 3, 2, 4, [9, 2]]", text(script, "Lists_0"));
	}

	@Test
	public void symbolsNameListMembers() {
		ScriptInstance script = this.load("vm", false);
		// Struct_0 defines Pt with members x,y, types local 0 as Pt, sets y to 4 and reads it
		// back; the symbol name of local 0 is Pt and that of -1 is none.
		assertEquals("[4, Pt, none]", text(script, "Struct_0"));
		assertError(script, "NoMember_0", "Invalid member Pt.z");
	}

	@Test
	public void conversionsStatsAndCallByName() {
		ScriptInstance script = this.load("vm", false);
		ScriptValue converted = script.call("Convert_0", null);
		// Both elements print as digits, but the type checks show that the string built from 42
		// and the int parsed from "17" have different types.
		assertEquals("[42, 17, [42, 17], false]", converted.toText());
		assertEquals(3, ((ScriptValue)((ObjectList)converted.value).get(0)).type);
		assertEquals(2, ((ScriptValue)((ObjectList)converted.value).get(1)).type);
		// The middle figure varies, so only the shape is checked.
		assertTrue(text(script, "Stats_0").matches("1,\\d+,1"));
		assertEquals("[4, 5]", text(script, "ByName_0"));
	}

	@Test
	public void otherNamesGoToTheHost() {
		ScriptInstance script = this.load("vm", false);
		// Record_2 gets 1 and "b", which appear in the trace as "1b"; Seven_0 supplies the return
		// value.
		assertEquals(7, script.call("Host_2", new ScriptValue[] {value(new Integer(1)), value("b")}).asInt());
		assertEquals("Record_21b", this.hostCalls.toString());
	}
}
