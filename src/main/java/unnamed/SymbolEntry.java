/*
 * Names a type and checks member names against its comma-separated member list.
 */
package unnamed;

// A symbol: a type name and the names of its members, comma separated.
public final class SymbolEntry {
	public final String name;
	private final String members;

	public SymbolEntry(String name, String members) {
		this.name = name;
		// Wrapping the list in commas lets resolve match whole names only: for "x,y" the text is
		// ",x,y,", so x matches and xy does not.
		this.members = "," + members + ",";
	}

	// Gives the key a member is stored under.
	public final String resolve(String member) {
		// An unknown member throws code 3.
		if (this.members.indexOf("," + member + ",") < 0) {
			throw new ScriptException(3, "Invalid member " + this.name + "." + member);
		}
		return member;
	}
}
