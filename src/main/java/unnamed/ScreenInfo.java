/*
 * Read-only width and height of a scene.
 */
package unnamed;

// The size of a scene.
public interface ScreenInfo {
	int getWidth();

	int getHeight();
}
