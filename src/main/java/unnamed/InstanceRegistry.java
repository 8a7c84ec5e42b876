/*
 * Maps each paused script instance to its single MoveState; Owner.tick steps each one and
 * unregisters the script once its move ends.
 */
package unnamed;

// What the program keeps for a script instance: the move it waits for.
public final class InstanceRegistry {
	static final ValueTable moves = new ValueTable(8);

	public static void register(ScriptInstance script, MoveState move) {
		moves.put(script, move);
	}

	public static void unregister(ScriptInstance script) {
		moves.remove(script);
	}
}
