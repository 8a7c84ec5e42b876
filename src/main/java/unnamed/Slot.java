/*
 * Holds the SceneView it was made for.
 */
package unnamed;

public final class Slot {
	final SceneView view;

	public Slot(SceneView view) {
		this.view = view;
	}
}
