/*
 * Loads a compiled script from the class path into four parallel arrays indexed by function:
 * names, string constants, int constants and code. load is the only way to build one. A missing
 * resource and a read error both end in a ScriptException with code 1. refCount counts the
 * script's users, and ScriptCache.dropUnused drops a script whose count is zero or less.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A compiled script read from the resource /name.bin: a short function count, then for each
 * function its UTF name (the last digit is its arity), a short count and that many UTF strings, a
 * short count and that many int constants, a short count and that many short code words.
 */
public final class CompiledScript {
	final String name;
	String[] names;
	String[][] stringConstants;
	int[][] intConstants;
	short[][] code;
	int refCount;

	private CompiledScript(String name) {
		this.name = name;
	}

	public static CompiledScript load(String name) {
		// The leading slash makes the name relative to the class path root, not to this package.
		InputStream stream = CompiledScript.class.getResourceAsStream("/" + name + ".bin");
		if (stream == null) {
			throw new ScriptException(1, "Invalid script " + name);
		}
		CompiledScript script = new CompiledScript(name);
		DataInputStream in = new DataInputStream(stream);
		try {
			// Every array is sized from this count, so entry i of each array describes the same
			// function.
			int count = in.readShort();
			script.names = new String[count];
			script.stringConstants = new String[count][];
			script.intConstants = new int[count][];
			script.code = new short[count][];
			for (int i = 0; i < count; ++i) {
				script.names[i] = in.readUTF();
				String[] strings = new String[in.readShort()];
				for (int j = 0; j < strings.length; ++j) {
					strings[j] = in.readUTF();
				}
				int[] ints = new int[in.readShort()];
				for (int j = 0; j < ints.length; ++j) {
					ints[j] = in.readInt();
				}
				short[] words = new short[in.readShort()];
				for (int j = 0; j < words.length; ++j) {
					words[j] = in.readShort();
				}
				// Stored only after the function's whole record is read, so a truncated file
				// throws before the arrays get a partial entry.
				script.stringConstants[i] = strings;
				script.intConstants[i] = ints;
				script.code[i] = words;
			}
			in.close();
		} catch (IOException e) {
			throw new ScriptException(1, "Invalid script " + name + ": " + e.getMessage());
		}
		return script;
	}
}
