/*
 * Runs a frame loop on its own thread: each pass ticks the owner, asks for a repaint and sleeps
 * for one frame. Ticks, key handling and painting all lock the owner, so the scene never changes
 * while another of them is using it. The loop ends when the owner stops after a script error or
 * when running is cleared.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Ticks the owner, moves the selected node by the arrow keys and draws the scene.
public final class SceneCanvas extends Canvas implements Runnable {
	private final Owner owner;
	/**
	 * volatile because destroyApp clears it from another thread.
	 */
	volatile boolean running = true;

	public SceneCanvas(Owner owner) {
		this.owner = owner;
	}

	public final void run() {
		// Example: a PerSecondFrame of 20 gives a 50 ms delay; the sleep does not subtract the
		// time the tick took.
		int delay = 1000 / Settings.getInt("PerSecondFrame");
		while (this.running) {
			synchronized (this.owner) {
				this.running = this.owner.tick();
			}
			this.repaint();
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// An interrupt ends the loop at once.
				return;
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		int dx = 0;
		int dy = 0;
		switch (this.getGameAction(keyCode)) {
			// Up gives a positive dy because node moves treat y as pointing up.
			case UP: dy = 4; break;
			case DOWN: dy = -4; break;
			case LEFT: dx = -4; break;
			case RIGHT: dx = 4; break;
			default: return;
		}
		synchronized (this.owner) {
			SceneView scene = this.owner.scene;
			int selected = scene.getSelected();
			// With no selected node (-1), the keys do nothing.
			if (selected >= 0) {
				scene.resizeNode(selected, dx, dy);
				scene.centerOn(selected);
			}
		}
		this.repaint();
	}

	protected final void keyRepeated(int keyCode) {
		// A held key repeats the same step.
		this.keyPressed(keyCode);
	}

	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		synchronized (this.owner) {
			SceneView scene = this.owner.scene;
			// The offsets put the camera's centre x at half the configured screen width and its y
			// at half the canvas height.
			scene.drawDebug(g, Settings.getInt("ScreenW") / 2 - scene.centerX(), this.getHeight() / 2 - scene.viewOffset.y);
		}
	}
}
