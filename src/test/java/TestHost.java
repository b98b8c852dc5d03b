import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's MIDP implementation once per test JVM: headless, with an in-memory
 * record store, so that Font, Image and RecordStore work in the tests.
 */
public final class TestHost {
    private static Common common;

    public static synchronized Common start() {
        // One setup per JVM. Later calls, from any test class, get the same Common.
        if (common == null) {
            try {
                // Headless is only constructed here. Its Common is read by reflection from its
                // private field emulator, so renaming that field breaks every test at start.
                Field field = Headless.class.getDeclaredField("emulator");
                field.setAccessible(true);
                common = (Common) field.get(new Headless());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Vector params = new Vector();
            params.addElement("--rms");
            params.addElement("memory");
            common.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            // Image.createImage reads the game's resources through the current MIDlet's class, as
            // the launcher makes it: the game's own MIDlet, not started.
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            MIDletBridge.setCurrentMIDlet(new GameMidlet());
        }
        return common;
    }
}
