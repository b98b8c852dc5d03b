/*
 * Shows a centred logo on white for about two seconds on its own thread, repainting every 30 ms.
 * Each pass takes the display unless ExtraPay.payStarted is set. After 2000 ms it hands the
 * display back to ExtraPay.previousScreen under the same condition and stops, so a payment screen
 * shown meanwhile stays in place.
 */
package com.eldato.extra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas implements Runnable {
	private Image logo;

	private boolean running;

	private long startTime;

	public SplashCanvas() {
		this.setFullScreenMode(true);
		// Null when the image is not found, in which case paint draws only the white background.
		this.logo = ResourceUtil.loadImage("/com/eldato/extra/dllogo.gf");
		this.startTime = System.currentTimeMillis();
		this.running = true;
	}

	protected final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		if (this.logo != null) {
			int x = this.getWidth() / 2;
			int y = this.getHeight() / 2;
			g.drawImage(this.logo, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void run() {
		while (this.running) {
			if (!ExtraPay.payStarted) {
				// Reasserted on every pass, so the splash stays in front until the deadline even
				// if another screen was set.
				ExtraPay.display.setCurrent(this);
			}
			this.repaint();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (System.currentTimeMillis() - this.startTime > 2000) {
				if (!ExtraPay.payStarted) {
					ExtraPay.display.setCurrent(ExtraPay.previousScreen);
				}
				this.running = false;
			}
		}
	}
}
