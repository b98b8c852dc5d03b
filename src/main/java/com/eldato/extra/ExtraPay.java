/*
 * Gates the MIDlet behind a one-time SMS payment and records a successful payment in a record
 * store. init starts a splash screen on its own thread and then checks that store. If no
 * activation record is found, it reads a delay and a prompt from a bundled resource and starts a
 * thread. That thread waits out the delay and then hands the payment screen to SmsPayHandler. The
 * static fields are shared with SplashCanvas and PayResultHandler: payStarted stops the splash
 * from taking back the display, and previousScreen is the screen both the splash and restoreScreen
 * return to.
 */
package com.eldato.extra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ExtraPay implements Runnable {
	/**
	 * Screen that was current when init ran; the splash and restoreScreen put it back.
	 */
	static Displayable previousScreen;
	static Display display;
	static MIDlet midlet;
	
	/**
	 * Seconds the pay thread waits after startTime; 0 when the delay entry is missing or
	 * unparsable, so payment starts at once.
	 */
	private static int delaySeconds;
	private static long startTime;
	
	private static SmsPayHandler payHandler;

	// 提示文本
	private static String payMessage;

	private static String gameId;
	/**
	 * Set by the pay thread once the delay ends and cleared by restoreScreen; while it is set,
	 * SplashCanvas leaves the display alone.
	 */
	static boolean payStarted;

	public static void init(MIDlet midlet) {
		ExtraPay.midlet = midlet;
		gameId = midlet.getAppProperty("gid");
		if (gameId == null || gameId.equals("")) {
			gameId = "001";
		}
		System.out.println("gameid=" + gameId);
		
		display = Display.getDisplay(ExtraPay.midlet);
		// Captured before the splash thread starts, so it still holds the game's screen and not
		// the splash.
		ExtraPay.previousScreen = display.getCurrent();
		
		SplashCanvas canvas = new SplashCanvas();
		new Thread(canvas).start();

		// 激活的时候,不会出现计费提示
		boolean activated = isActivated();
		if (activated) {
			System.out.println("已激活");
		} else {
			System.out.println("未激活");
		}

		// Only an install without an activation record reads the pay settings and starts the delay
		// thread; an activated one just shows the splash.
		if (!activated) {
			String text = ResourceUtil.getText("/com/eldato/extra/jzy.bin");

			delaySeconds = ResourceUtil.getIntProperty(text, "delay");
			payMessage = ResourceUtil.getProperty(text, "msg");
			ResourceUtil.getIntProperty(text, "price");
		
			// The delay counts from here in init, not from when the new thread first runs.
			startTime = System.currentTimeMillis();
			new Thread(new ExtraPay()).start();
		}
	}
	
	private static String recordStoreName = "active";
	
	/**
	 * 保存激活记录
	 */
	public static void saveActivated() {
		RecordStore recordStore = null;
		byte[] bytes = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeUTF("已激活");
			bytes = bout.toByteArray();
			// 如果原先存在,先删除原始rms
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore(recordStoreName);
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Runs even if the first block failed; if recordStore or bytes is still null, the
		// resulting exception is caught and printed here.
		try {
			recordStore.addRecord(bytes, 0, bytes.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads only the first enumerated record and returns true only if readUTF yields the same
	 * marker that saveActivated writes. Opening with create=false throws
	 * RecordStoreNotFoundException when no store exists, which leaves bytes null and gives false.
	 */
	private static boolean isActivated() {
		RecordStore recordStore = null;
		byte[] bytes = null;
		try {
			// 获取
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			if (recordStore != null) {
				RecordEnumeration enumeration = recordStore.enumerateRecords(null,
						null, false);
				if (enumeration.hasNextElement()) {
					int recordId = enumeration.nextRecordId();
					bytes = recordStore.getRecord(recordId);
				}
			}
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}

		if (bytes != null) {
			ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
			DataInputStream din = new DataInputStream(bin);
			try {
				String activeString = din.readUTF();
				if (activeString.equals("已激活")) {
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Reached after a successful payment: clearing payStarted first means the splash no longer
	 * treats payment as in progress.
	 */
	public static void restoreScreen() {
		ExtraPay.payStarted = false;
		display.setCurrent(previousScreen);
	}

	public void run() {
		// Polls every 200 ms; for example, with delay=5 it loops until 5000 ms have passed since
		// init.
		while (System.currentTimeMillis() - startTime < delaySeconds * 1000) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		payStarted = true;

		ResultListener payResultHandler = new PayResultHandler();
		payHandler = new SmsPayHandler(midlet);
		// PayResultHandler receives the outcome: it saves activation on success and ends the
		// MIDlet otherwise.
		payHandler.startPay(payMessage, 0, 4, payResultHandler);
	}

}
