package unnamed;

// Serves every function name that is neither a script function nor a builtin.
public interface ScriptHost {
	// A null result pushes none.
	ScriptValue invoke(ScriptInstance script, String function, ScriptValue[] args);
}
