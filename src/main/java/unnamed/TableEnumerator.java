/*
 * Forwards to a Hashtable's keys() or elements() enumeration, chosen once at construction.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

// Walks a table's keys, or its values.
public final class TableEnumerator implements Enumeration {
	private final Enumeration source;

	public TableEnumerator(Hashtable table, boolean keys) {
		this.source = keys ? table.keys() : table.elements();
	}

	public final boolean hasMoreElements() {
		return this.source.hasMoreElements();
	}

	public final Object nextElement() {
		return this.source.nextElement();
	}
}
