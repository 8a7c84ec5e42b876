/*
 * A Hashtable given an initial capacity, with no other behaviour.
 */
package unnamed;

import java.util.Hashtable;

// A name-keyed table of functions or values.
public final class ValueTable extends Hashtable {
	public ValueTable(int capacity) {
		super(capacity);
	}
}
