/*
 * A growable array of objects that doubles when full. It serves both as a list and, through push,
 * pop and current, as a stack whose top is the last item.
 */
package unnamed;

// A growable list of objects; items and size are read directly by the scene.
public final class ObjectList {
	Object[] items = new Object[8];
	int size;

	public final void add(Object item) {
		if (this.size == this.items.length) {
			Object[] grown = new Object[this.size * 2];
			System.arraycopy(this.items, 0, grown, 0, this.size);
			this.items = grown;
		}
		this.items[this.size++] = item;
	}

	public final void push(Object item) {
		this.add(item);
	}

	public final Object pop() {
		// An empty list gives null instead of throwing; otherwise the last item is removed and
		// returned.
		return this.size == 0 ? null : this.removeAt(this.size - 1);
	}

	public final Object current() {
		return this.size == 0 ? null : this.items[this.size - 1];
	}

	public final Object get(int index) {
		// Checked against size, not against the array length, so slots past the end stay
		// unreachable.
		if (index < 0 || index >= this.size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return this.items[index];
	}

	public final int size() {
		return this.size;
	}

	public final void clear() {
		while (this.size > 0) {
			// Nulls each slot so cleared items are no longer held by the list.
			this.items[--this.size] = null;
		}
	}

	public final void remove(Object item) {
		// Matches with the given item's equals, so item must not be null; only the first match is
		// removed.
		int index = this.indexOf(item);
		if (index >= 0) {
			this.removeAt(index);
		}
	}

	public final Object removeAt(int index) {
		Object item = this.get(index);
		// Shifts the tail left one place, and the freed last slot is nulled.
		System.arraycopy(this.items, index + 1, this.items, index, this.size - index - 1);
		this.items[--this.size] = null;
		return item;
	}

	public final void insertAt(int index, Object item) {
		// add grows the array and bumps size, then the copy shifts index..end right over the
		// appended copy. Example: [a,b,c] with insertAt(1,x) becomes [a,b,c,x], then [a,b,b,c],
		// then [a,x,b,c].
		this.add(item);
		System.arraycopy(this.items, index, this.items, index + 1, this.size - index - 1);
		this.items[index] = item;
	}

	public final int indexOf(Object item) {
		for (int i = 0; i < this.size; ++i) {
			if (item.equals(this.items[i])) {
				return i;
			}
		}
		return -1;
	}

	public final int indexOfName(String name) {
		for (int i = 0; i < this.size; ++i) {
			// Every item must be a SymbolEntry, or the cast throws.
			if (((SymbolEntry)this.items[i]).name.equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
