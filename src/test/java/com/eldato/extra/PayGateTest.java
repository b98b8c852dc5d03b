package com.eldato.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import com.downjoy.j2me.smspack.views.SMSPayCanvas;

/**
 * The pay gate through the add-on's own classes. The runner loads this class, the add-on and the
 * stand-in through MicroEmulator's MIDletClassLoader, as the emulator loads a game, so that
 * ResourceUtil's resource reads go through the emulator's rewriting.
 */
@RunWith(PayGateTest.InEmulator.class)
public class PayGateTest {
	private static final String CONFIG = "/com/eldato/extra/jzy.bin";

	private MIDlet midlet;
	private MIDlet hostMidlet;
	private MIDletContext hostContext;
	private Display display;
	private Canvas game;
	/**
	 * Messages the add-on logs during a test. The appender is added only at the end of setup, so
	 * only messages from the test body are kept.
	 */
	private final Vector log = new Vector();
	private final LoggerAppender appender = new LoggerAppender() {
		public void append(LoggingEvent event) {
			log.addElement(event.getMessage());
		}
	};

	@Before
	public void startMidlet() throws Exception {
		try {
			// Each test starts with no activation record. Deleting a store that does not exist
			// throws, and that is ignored.
			RecordStore.deleteRecordStore("active");
		} catch (Exception e) {
			// no record yet
		}
		// A fresh start: the add-on's statics outlive a test, as they would not outlive a MIDlet.
		ExtraPay.payStarted = false;
		// As the emulator's launcher does: a context for the new MIDlet, which is then current. The
		// MIDlet that TestHost made current is put back afterwards.
		hostMidlet = MIDletBridge.getCurrentMIDlet();
		hostContext = MIDletBridge.getMIDletContext();
		// Restored in stop, so later tests in the same JVM see the MIDlet that TestHost made
		// current.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new Host();
		MIDletBridge.setCurrentMIDlet(midlet);
		display = Display.getDisplay(midlet);
		game = new Screen();
		display.setCurrent(game);
		// The game screen must be current before a test starts, so the add-on's screens can be
		// told apart from it.
		await(game);
		Logger.addAppender(appender);
	}

	@After
	public void stop() {
		Logger.removeAppender(appender);
		MIDletBridge.setThreadMIDletContext(hostContext);
		MIDletBridge.setCurrentMIDlet(hostMidlet);
	}

	@Test
	public void withoutRecordThePromptShowsTheMessage() throws Exception {
		SMSPayCanvas prompt = prompt();
		assertTrue(log.contains("未激活"));
		String msg = ResourceUtil.getProperty(ResourceUtil.getText(CONFIG), "msg");
		assertNotNull(msg);
		Recorder drawn = new Recorder();
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(drawn);
		assertTrue(drawn.text.toString().indexOf(msg) >= 0);
		assertTrue(display.getCurrent() == prompt);
	}

	@Test
	public void unpaidAnswerEndsTheMidlet() throws Exception {
		prompt();
		// -6 is the left soft key. With paid unset, the stub answers unpaid.
		press(-6);
		// notifyDestroyed has the emulator drop the MIDlet's context.
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
			Thread.sleep(50);
		}
		assertNull(MIDletBridge.getMIDletContext(midlet));
		assertFalse(hasRecord());
	}

	@Test
	public void paidAnswerStoresTheRecordAndReturnsToTheGame() throws Exception {
		// The finally puts the static back, so a failure here does not leave later tests answering
		// paid.
		SMSPayCanvas.setPaidForTest(true);
		try {
			prompt();
			// -7 is the right soft key. With paid set, either key answers paid.
			press(-7);
			await(game);
		} finally {
			SMSPayCanvas.setPaidForTest(false);
		}
		assertTrue(hasRecord());
		assertFalse(ExtraPay.payStarted);
	}

	@Test
	public void withRecordNoPromptComes() throws Exception {
		ExtraPay.saveActivated();
		ExtraPay.init(midlet);
		assertTrue(log.contains("已激活"));
		await(SplashCanvas.class);
		await(game);
		// With a record, init must start no pay thread: no live thread may be inside ExtraPay.run.
		Iterator traces = Thread.getAllStackTraces().values().iterator();
		while (traces.hasNext()) {
			StackTraceElement[] trace = (StackTraceElement[]) traces.next();
			for (int i = 0; i < trace.length; i++) {
				assertFalse(trace[i].getClassName().equals(ExtraPay.class.getName())
						&& trace[i].getMethodName().equals("run"));
			}
		}
		assertFalse(ExtraPay.payStarted);
	}

	@Test
	public void propertiesAreCrlfRows() {
		// Rows end at "\r\n" only. A bare "\n" stays in msg's value, an empty row does not end the
		// list, "0x1F" reads as 31, and a missing int key gives 0.
		String text = "delay=5\r\nmsg=a\nb\r\n\r\nprice=0x1F\r\n";
		assertEquals("5", ResourceUtil.getProperty(text, "delay"));
		assertEquals("a\nb", ResourceUtil.getProperty(text, "msg"));
		assertEquals(31, ResourceUtil.getIntProperty(text, "price"));
		assertEquals(0, ResourceUtil.getIntProperty(text, "gid"));
	}

	@Test
	public void binFallsBackToTheTxtReadAsIs() throws Exception {
		// The raw bytes of jzy.txt, decoded as UTF-8, must equal what getText gives for the .bin
		// path.
		InputStream in = PayGateTest.class.getResourceAsStream("/com/eldato/extra/jzy.txt");
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			raw.write(b);
		}
		in.close();
		assertEquals(new String(raw.toByteArray(), "UTF-8"), ResourceUtil.getText(CONFIG));
	}

	/**
	 * Runs init without a record, waits out the splash, then moves the add-on's start time back by
	 * its configured delay so that the pay thread started by init goes on at once.
	 */
	private SMSPayCanvas prompt() throws Exception {
		ExtraPay.init(midlet);
		await(SplashCanvas.class);
		await(game);
		Field start = ExtraPay.class.getDeclaredField("startTime");
		Field delay = ExtraPay.class.getDeclaredField("delaySeconds");
		start.setAccessible(true);
		delay.setAccessible(true);
		// Multiplying by 1000L makes the product long, so a large delay cannot overflow int. For
		// example, a delay of 5 moves the start back by 5000.
		start.setLong(null, start.getLong(null) - delay.getInt(null) * 1000L);
		return (SMSPayCanvas) await(SMSPayCanvas.class);
	}

	private void press(int key) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
	}

	private Displayable await(Object screen) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Displayable current = display.getCurrent();
			// screen is either the exact Displayable or a Class, any instance of which will do.
			// The wait is at most 100 × 50 ms = 5 s.
			if (current == screen || screen instanceof Class && ((Class) screen).isInstance(current)) {
				return current;
			}
			Thread.sleep(50);
		}
		fail("not shown: " + screen + ", current: " + display.getCurrent());
		// fail throws, so this return is never reached.
		return null;
	}

	private static boolean hasRecord() throws Exception {
		// create is true, so an absent store is made empty and gives false rather than throwing.
		RecordStore store = RecordStore.openRecordStore("active", true);
		// Only the first record in enumeration order is checked, and it must start with the UTF
		// string 已激活.
		byte[] record = store.getNumRecords() == 0 ? null
				: store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		return record != null
				&& new DataInputStream(new ByteArrayInputStream(record)).readUTF().equals("已激活");
	}

	/** The MIDlet that ExtraPay.init is given. */
	static class Host extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	/** Stands for the game's screen. */
	static class Screen extends Canvas {
		protected void paint(Graphics g) {
		}
	}

	/** A Graphics that keeps the text drawn with it and draws nothing. */
	public static class Recorder extends Graphics {
		public final StringBuffer text = new StringBuffer();

		public void setColor(int rgb) {
		}

		public void setFont(Font font) {
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void drawString(String s, int x, int y, int anchor) {
			text.append(s);
		}
	}

	/**
	 * Loads the test class, the add-on and the stand-in through MicroEmulator's MIDletClassLoader,
	 * which rewrites their calls as it does a game's; all other classes (JUnit, the emulator) are
	 * the test class path's own.
	 */
	public static class InEmulator extends BlockJUnit4ClassRunner {
		public InEmulator(Class klass) throws Exception {
			// JUnit runs the class as loaded by the emulator's loader, not the copy passed in.
			super(load(klass));
		}

		private static Class load(Class klass) throws Exception {
			// TestHost is in the default package, which a class in a named package cannot import,
			// so it is reached by name.
			Class.forName("TestHost").getMethod("start").invoke(null);
			MIDletClassLoader loader = new MIDletClassLoader(klass.getClassLoader()) {
				public boolean classLoadByParent(String name) {
					return !name.startsWith("com.eldato.") && !name.startsWith("com.downjoy.");
				}
			};
			// The test classes and the add-on may sit in different directories or jars, so both
			// locations are added.
			loader.addURL(klass.getProtectionDomain().getCodeSource().getLocation());
			loader.addURL(ExtraPay.class.getProtectionDomain().getCodeSource().getLocation());
			// Resource reads rewritten by the emulator look up files through this loader.
			MIDletResourceLoader.classLoader = loader;
			return loader.loadClass(klass.getName());
		}
	}
}
