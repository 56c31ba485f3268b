import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up MicroEmulator's default device without a display, as its headless host does. */
final class Emulator {

    private static Common emulator;

    static synchronized Common device() throws Exception {
        if (emulator == null) {
            System.setProperty("java.awt.headless", "true");
            java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            List<String> params = new ArrayList<String>();
            params.add("--rms");
            params.add("memory");
            emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        return emulator;
    }
}
