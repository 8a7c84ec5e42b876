/*
 * A name-keyed table of compiled scripts; adding a script under an existing name replaces the old
 * one. dropUnused removes every script whose refCount is zero or less, and MemoryMonitor calls it
 * under memory pressure.
 */
package unnamed;

import java.util.Enumeration;

// The loaded scripts by name.
public final class ScriptCache {
	private final ValueTable scripts = new ValueTable(16);

	public final Object get(String name) {
		return this.scripts.get(name);
	}

	public final void add(CompiledScript script) {
		this.scripts.put(script.name, script);
	}

	// Drops the scripts that no instance uses any more.
	public final void dropUnused() {
		// Names are collected first and removed after the walk, so the table is not changed while
		// it is enumerated.
		ObjectList unused = new ObjectList();
		Enumeration scripts = new TableEnumerator(this.scripts, false);
		while (scripts.hasMoreElements()) {
			CompiledScript script = (CompiledScript)scripts.nextElement();
			if (script.refCount <= 0) {
				unused.add(script.name);
			}
		}
		for (int i = 0; i < unused.size(); ++i) {
			this.scripts.remove(unused.get(i));
		}
	}
}
