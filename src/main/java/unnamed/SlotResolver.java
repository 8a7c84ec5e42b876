/*
 * Width and height stored by the SetSize_2 host function; get returns an owner's instance.
 */
package unnamed;

// The scene size an owner holds.
public final class SlotResolver implements ScreenInfo {
	int width;
	int height;

	public static SlotResolver get(Owner owner) {
		return owner.screen;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}
}
