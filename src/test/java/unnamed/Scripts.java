/*
 * Turns scripts given as pairs of name and source into the binary layout CompiledScript reads and
 * writes each one as a resource on the class path. compile assembles each function in two passes
 * over the same statements, so that labels can be used before they are defined, while intern
 * builds its string and int constant pools.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Test helper: compiles scripts written as "op operand" statements, separated by ';' or new lines,
 * into the format CompiledScript reads. "name:" marks a jump target, "#" a comment. The operand
 * of str and call is a string constant, of tint an int constant, of a jump a target.
 */
final class Scripts {
	// Made-up names carrying the builtins' hashes, from builtin-names.txt.
	static final String OWN_NAME = "qbfjgcmvj_0", TYPE_LIST = "qbdtcdgmz_2", STATS = "qdggmxtgb_0",
		SLEEP = "qbphgpcqb_1", PAUSE_OTHERS = "qcwqplvvn_0", PAUSE_ONE = "qcwqplvvn_1",
		RESUME_OTHERS = "qfnxwpvtm_0", RESUME_ONE = "qfnxwpvtm_1", LEAVE_CHAIN = "qbnzvcprz_0",
		TO_TOP = "qdpnwfnrk_0", DESTROY = "qbptpsdhh_1", SPAWN = "qbktslssb_", SPAWN_SCOPED = "qbpbptzvr_",
		PUSH = "qcdhrdqwh_2", REMOVE_AT = "qbddvqtlh_2", POP = "qgtscfgfh_1", SIZE = "qbrnxphtw_1",
		INSERT = "qjgpcghwn_3", UNLOAD = "qdwfldswc_1", YIELD = "qbgkpzjwd_0", WAIT = "qbgkpzjwd_1",
		DEFINE = "qbtzclsgd_2", SIZES = "qcbvmcdxf_3", IMPORT = "qclvdntsx_1", TO_STRING = "qbwttblrn_1",
		TO_INT = "qhkvmbwjn_1", TO_TEXT = "qhzjhjrrz_1", SYMBOL_NAME = "qcbrqjtdv_1", CALL_BY_NAME = "qgxvwccvm_";

	// The mnemonics, indexed by opcode; opcode 0 is no command.
	private static final String[] OPS = {"bad", "bool", "int", "tint", "str", "load", "callv", "storev", "setm", "pop",
		"inc", "storei", "setmi", "call", "ret", "jfc", "jmp", "jeq", "unary", "member", "addr", "calla", "store",
		"add", "jt", "jf"};

	// Functions are given as name, source, name, source ...
	static byte[] compile(String[] functions) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout: function count, then for each function its name, string pool, int pool and code
		// words.
		out.writeShort(functions.length / 2);
		for (int f = 0; f < functions.length; f += 2) {
			// Splits at ';', at new lines and at whitespace after a label's colon, so "loop: int
			// 0" becomes "loop:" and "int 0".
			String[] statements = functions[f + 1].trim().split("\\s*([;\n]|(?<=:)\\s)\\s*");
			Vector strings = new Vector();
			Vector ints = new Vector();
			Vector labels = new Vector();
			Vector code = new Vector();
			// Pass 0 records label positions and emits 0 for jumps to labels not yet seen; pass 1
			// re-emits every word with all labels known. Only code is cleared between passes;
			// intern keeps the pools from gaining duplicates.
			for (int pass = 0; pass < 2; ++pass) {
				code.clear();
				for (int i = 0; i < statements.length; ++i) {
					String[] parts = statements[i].split("\\s+", 2);
					if (parts[0].startsWith("#")) {
						continue;
					}
					if (parts[0].endsWith(":")) {
						if (pass == 0) {
							labels.add(parts[0].substring(0, parts[0].length() - 1));
							labels.add(Integer.valueOf(code.size()));
						}
						continue;
					}
					int op = java.util.Arrays.asList(OPS).indexOf(parts[0]);
					if (op < 0) {
						throw new IllegalArgumentException(statements[i]);
					}
					// A missing operand counts as 0.
					String arg = parts.length > 1 ? parts[1] : "0";
					int word;
					// jfc, jmp, jeq, jt and jf take a label's code index, or a literal number when
					// no label matches.
					if (op == 15 || op == 16 || op == 17 || op == 24 || op == 25) {
						int label = labels.indexOf(arg);
						word = label >= 0 ? ((Integer)labels.get(label + 1)).intValue() : pass == 0 ? 0 : Integer.parseInt(arg);
						word <<= 5;
					} else {
						// Other operands are offset by 1024 so negatives fit: setm -2 gives (-2 +
						// 1024) << 5 = 32704, and OR-ing opcode 8 gives 32712.
						int operand = op == 4 || op == 13 ? intern(strings, arg) : op == 3 ? intern(ints, Integer.valueOf(arg)) : Integer.parseInt(arg);
						word = (operand + 1024) << 5;
					}
					// The low 5 bits hold the opcode, which leaves room for at most 32 mnemonics.
					code.add(Integer.valueOf(word | op));
				}
			}
			out.writeUTF(functions[f]);
			out.writeShort(strings.size());
			for (int i = 0; i < strings.size(); ++i) {
				out.writeUTF((String)strings.get(i));
			}
			out.writeShort(ints.size());
			for (int i = 0; i < ints.size(); ++i) {
				out.writeInt(((Integer)ints.get(i)).intValue());
			}
			out.writeShort(code.size());
			for (int i = 0; i < code.size(); ++i) {
				out.writeShort(((Integer)code.get(i)).intValue());
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Returns the existing index for a repeated value, so each constant is stored once.
	 */
	private static int intern(Vector pool, Object value) {
		if (!pool.contains(value)) {
			pool.add(value);
		}
		return pool.indexOf(value);
	}

	// Writes the script where the class path finds it as /name.bin.
	static void write(String name, String[] functions) throws IOException {
		// getResource("/") is the class path root, where loadScript later finds name.bin.
		FileOutputStream out = new FileOutputStream(new File(Scripts.class.getResource("/").getPath(), name + ".bin"));
		out.write(compile(functions));
		out.close();
	}
}
