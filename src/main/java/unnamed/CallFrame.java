/*
 * Ties the caller's function, return pc, local base and stack top to one fixed script instance.
 */
package unnamed;

// The caller's registers, saved while a script function runs.
public final class CallFrame {
	final ScriptInstance script;
	CompiledFunction function;
	int returnPc;
	int localBase;
	int stackTop;

	public CallFrame(ScriptInstance script) {
		this.script = script;
	}
}
