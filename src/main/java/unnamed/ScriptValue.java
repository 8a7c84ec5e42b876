/*
 * A tagged value that the interpreter uses for every script datum. type picks the kind; value
 * holds a string, object, list or the target of a reference; number holds booleans and ints. For a
 * list, number holds the index of the SymbolEntry that names its members, or -1 when there is
 * none. List members are ScriptValues, stored by index or appended under a key, and a lookup by
 * key first checks the key against the symbol.
 */
package unnamed;

// One script value: 0 none, 1 boolean, 2 int, 3 string, 4 object, 5 list, 6 reference.
public final class ScriptValue {
	public int type;
	public Object value;
	public int number;
	// The name a list member is stored under, null for members stored by index.
	private String key;

	public ScriptValue() {
	}

	public ScriptValue(ScriptValue other) {
		this.assign(other);
	}

	public final void assign(ScriptValue other) {
		if (other == null) {
			// A null source makes this value none.
			this.set(0, null, 0);
		} else {
			// Copies type, value and number but not the key, so a named member keeps its own name;
			// a list is shared, not copied.
			this.set(other.type, other.value, other.number);
		}
	}

	private void set(int type, Object value, int number) {
		this.type = type;
		this.value = value;
		this.number = number;
	}

	public final void bind(ScriptValue target) {
		// A reference points at another ScriptValue, and dereference follows a chain of them to
		// the first value that is not a reference.
		this.set(6, target, 0);
	}

	public final ScriptValue dereference() {
		ScriptValue target = this;
		while (target.type == 6) {
			target = (ScriptValue)target.value;
		}
		return target;
	}

	public final void setBoolean(boolean flag) {
		this.set(1, null, flag ? 1 : 0);
	}

	public final void setInt(int number) {
		this.set(2, null, number);
	}

	public final void setString(String text) {
		this.set(3, text, 0);
	}

	public final void setObject(Object object) {
		this.set(4, object, 0);
	}

	public final void setList(ObjectList list) {
		// A new list starts with no symbol (-1).
		this.set(5, list, -1);
	}

	public final int getType() {
		return this.type;
	}

	public final Object getObject() {
		return this.value;
	}

	public final int asInt() {
		// Reads number for any type, so a string gives 0 and a list gives its symbol index, not an
		// error.
		return this.number;
	}

	public final String asString() {
		return this.type == 3 ? (String)this.value : null;
	}

	public final boolean isTrue() {
		// Only none, false and zero are false; empty strings and empty lists count as true.
		switch (this.type) {
			case 0:
				return false;
			case 1:
			case 2:
				return this.number != 0;
			default:
				return true;
		}
	}

	public final boolean equals(Object other) {
		if (!(other instanceof ScriptValue)) {
			return false;
		}
		ScriptValue value = (ScriptValue)other;
		if (value.type != this.type) {
			return false;
		}
		switch (this.type) {
			case 0:
				return true;
			case 1:
			case 2:
				return this.number == value.number;
			case 3:
				// Strings compare by content; objects, lists and references compare by identity.
				return this.value.equals(value.value);
			default:
				return this.value == value.value;
		}
	}

	public final void increment() {
		++this.number;
	}

	public final String toText() {
		switch (this.type) {
			case 0:
				return "none";
			case 1:
				return this.number != 0 ? "true" : "false";
			case 2:
				return String.valueOf(this.number);
			case 5: {
				ObjectList list = (ObjectList)this.value;
				StringBuffer text = new StringBuffer("[");
				for (int i = 0; i < list.size(); ++i) {
					ScriptValue member = (ScriptValue)list.get(i);
					if (i > 0) {
						text.append(", ");
					}
					// Named members print as key=value, so a list with x=1 and one index member 2
					// prints [x=1, 2].
					if (member.key != null) {
						text.append(member.key).append('=');
					}
					text.append(member.toText());
				}
				return text.append(']').toString();
			}
			case 6:
				// A reference prints whatever it points at.
				return this.dereference().toText();
			default:
				return String.valueOf(this.value);
		}
	}

	private ObjectList members() {
		// A value that is not a list is replaced by a new empty list, and its old value is
		// discarded.
		if (this.type != 5) {
			this.setList(new ObjectList());
		}
		return (ObjectList)this.value;
	}

	public final void setMemberInt(ScriptValue member, int index) {
		ObjectList list = this.members();
		// Pads with none values up to the index; index 3 on an empty list adds four members and
		// assigns the last.
		while (list.size() <= index) {
			list.add(new ScriptValue());
		}
		((ScriptValue)list.get(index)).assign(member);
	}

	public final void setMember(ScriptValue key, ScriptValue member) {
		// A key that is not a string stores by its number.
		if (key.type != 3) {
			this.setMemberInt(member, key.number);
			return;
		}
		// A named member is always appended, even if the name already exists; lookupMember then
		// returns the first one.
		ScriptValue named = new ScriptValue(member);
		named.key = (String)key.value;
		this.members().add(named);
	}

	public final ScriptValue lookupMember(ScriptValue key, ObjectList symbols) {
		if (this.type != 5) {
			// Only lists have members.
			return null;
		}
		ObjectList list = (ObjectList)this.value;
		if (key.type != 3) {
			// An out-of-range index gives null rather than throwing.
			return key.number >= 0 && key.number < list.size() ? (ScriptValue)list.get(key.number) : null;
		}
		// A list with no symbol (index -1) looks its members up by the name as given.
		String name = this.number == -1 ? (String)key.value
			: ((SymbolEntry)symbols.get(this.number)).resolve((String)key.value);
		// Linear search by key; members stored by index have a null key and never match.
		for (int i = 0; i < list.size(); ++i) {
			ScriptValue member = (ScriptValue)list.get(i);
			if (name.equals(member.key)) {
				return member;
			}
		}
		return null;
	}

	public static String operatorName(int operator) {
		// 10 prints as !, 15 as -, and any other operator as its number.
		switch (operator) {
			case 10:
				return "!";
			case 15:
				return "-";
			default:
				return String.valueOf(operator);
		}
	}
}
