/*
 * Stand-in for the SMS pay SDK (com.downjoy.j2me.smspack), a billing service that cannot be had
 * here; written from its callers in com.eldato.extra. No payment can be made through it: either
 * soft key answers unpaid.
 */
package com.downjoy.j2me.smspack.views;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the pay prompt text with a soft-key label in each bottom corner; either soft key sends
 * the answer to the callback.
 */
public class SMSPayCanvas extends Canvas {
	private static final int KEY_SOFT_LEFT = -6;

	private static final int KEY_SOFT_RIGHT = -7;

	private static final int MARGIN = 4;

	// Stays false: only a test's own call to setPaidForTest changes it.
	private static boolean paid;

	private String desc;

	private PayedCallback callback;

	private Font font;

	public SMSPayCanvas(MIDlet midlet, Displayable back, String appId,
			String gameId, String payCode, String extra, int payType,
			String appName, String desc, String serviceNumber) {
		this.setFullScreenMode(true);
		this.desc = desc;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
	}

	/**
	 * For tests only: sets the answer the soft keys give. Nothing in the game calls it.
	 */
	public static void setPaidForTest(boolean value) {
		paid = value;
	}

	public final void a(PayedCallback callback) {
		this.callback = callback;
	}

	protected void paint(Graphics g) {
		int width = this.getWidth();
		int height = this.getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0x000000);
		g.setFont(this.font);

		Vector lines = wrap(this.desc, width - 2 * MARGIN);
		int y = MARGIN;
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), MARGIN, y, Graphics.TOP
					| Graphics.LEFT);
			y += this.font.getHeight();
		}

		g.drawString("确定", MARGIN, height - MARGIN, Graphics.BOTTOM
				| Graphics.LEFT);
		g.drawString("返回", width - MARGIN, height - MARGIN, Graphics.BOTTOM
				| Graphics.RIGHT);
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT) {
			if (this.callback != null) {
				this.callback.a(paid);
			}
		}
	}

	/**
	 * Breaks the text into lines no wider than width; a '\n' also ends a line.
	 */
	private Vector wrap(String text, int width) {
		Vector lines = new Vector();
		if (text == null) {
			return lines;
		}
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lineWidth = 0;
				continue;
			}
			int w = this.font.charWidth(c);
			if (lineWidth + w > width && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		return lines;
	}
}
