/*
 * A sensor shape with an active flag that starts out on.
 */
package unnamed;

// A sensor: pushes back while active.
public final class Marker {
	boolean active = true;
	Shape shape;
}
