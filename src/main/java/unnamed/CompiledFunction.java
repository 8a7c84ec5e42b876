/*
 * Bundles one function's code words with its string and int constant pools and the script instance
 * it runs in; every field is final and set once by the constructor.
 */
package unnamed;

// One callable function of a loaded script; owner names the script that an import tagged it with.
public final class CompiledFunction {
	final ScriptInstance script;
	final String owner;
	final String name;
	final String[] stringConstants;
	final int[] intConstants;
	final short[] code;

	public CompiledFunction(ScriptInstance script, String owner, String name, String[] stringConstants, int[] intConstants, short[] code) {
		this.script = script;
		this.owner = owner;
		this.name = name;
		this.stringConstants = stringConstants;
		this.intConstants = intConstants;
		this.code = code;
	}
}
