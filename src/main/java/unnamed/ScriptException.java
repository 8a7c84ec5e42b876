/*
 * Carries a numeric error code: 1 for script loading, 2 for host functions, 3 for members.
 */
package unnamed;

public final class ScriptException extends RuntimeException {
	public final int code;

	public ScriptException(int code, String message) {
		super(message);
		this.code = code;
	}
}
