/*
 * Parses the settings resource on the first getInt and keeps the table for later calls. Each line
 * is split at its first '=' into a trimmed name and value, and lines with no name before '=' are
 * skipped. getInt parses the value as a decimal int, so a missing name or a value that is not a
 * number throws NumberFormatException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

// Integer settings, read once from the resource /settings.txt of name=value lines.
public final class Settings {
	private static ValueTable values;

	public static int getInt(String name) {
		if (values == null) {
			values = read();
		}
		return Integer.parseInt((String)values.get(name));
	}

	private static ValueTable read() {
		ValueTable table = new ValueTable(8);
		StringBuffer line = new StringBuffer();
		try {
			InputStream in = Settings.class.getResourceAsStream("/settings.txt");
			for (int c = in.read(); ; c = in.read()) {
				// End of stream also finishes the current line, so a last entry without a newline
				// still counts; trim removes a trailing carriage return.
				if (c == '\n' || c == -1) {
					String text = line.toString().trim();
					int split = text.indexOf('=');
					// split > 0 also skips lines with no '='.
					if (split > 0) {
						table.put(text.substring(0, split).trim(), text.substring(split + 1).trim());
					}
					line.setLength(0);
					if (c == -1) {
						break;
					}
				} else {
					// Each byte becomes one char, so text is read one byte per character.
					line.append((char)c);
				}
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException("settings.txt: " + e.getMessage());
		}
		return table;
	}
}
