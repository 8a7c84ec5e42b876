/*
 * On the first startApp it starts the main script in a new Owner and runs a SceneCanvas on its own
 * thread. Later calls only show that canvas again, and destroyApp clears its flag so the loop
 * ends.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: runs the main script and shows its scene.
public final class EngineMIDlet extends MIDlet {
	private SceneCanvas canvas;

	protected final void startApp() {
		// startApp runs again after each pause, so the owner and canvas are built only once.
		if (this.canvas == null) {
			Owner owner = new Owner();
			owner.start("main");
			this.canvas = new SceneCanvas(owner);
			new Thread(this.canvas).start();
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		this.canvas.running = false;
	}
}
