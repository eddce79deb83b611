package midlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, as the host does, and reads the game's
 * state through the MIDlet class loader that runs it.
 */
final class Emulator {
    final MIDlet midlet;
    final Object canvas;
    final Object engine;

    private Emulator(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = get(midlet, "controller");
        this.engine = get(canvas, "gameState");
    }

    /** The record store the next start uses: "memory", or "file" to keep it between starts. */
    static String rms = "memory";

    static Emulator start() throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", rms, "--resizableDevice", "240", "320", "midlet.AFantasyMidlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass().getName().equals("midlet.AFantasyMidlet")) {
                fitDisplayImage();
                return new Emulator(m);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /**
     * The headless display draws into an image made at the first repaint with the device's size
     * then; a second MIDlet in the same JVM can catch the default 176x220 device, which drawRGB
     * then overruns. Such an image is dropped so that the next repaint makes it at 240x320.
     */
    private static void fitDisplayImage() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            javax.microedition.lcdui.Image current = displayImage();
            if (current != null && current.getWidth() == 240 && current.getHeight() == 320) {
                return;
            }
            if (current != null) {
                Object component = displayComponent();
                field(component.getClass(), "displayImage").set(component, null);
            }
            Thread.sleep(20);
        }
    }

    /** Starts the game and answers the splash's sound prompt with a soft key (-6 on, -7 off). */
    static Emulator afterSplash(int softKey) throws Exception {
        final Emulator e = start();
        final Object splash = e.get(e.get(e.engine, "splash"), "screen");
        e.await("the sound prompt", 10000, () -> ((Number) e.get(splash, "state")).intValue() == 1);
        e.press(softKey);
        e.await("the end of the splash", 15000, () -> e.get(e.engine, "splash") == null);
        return e;
    }

    private static Object displayComponent() throws Exception {
        Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        return ((org.microemu.EmulatorContext) field(display.getClass(), "context").get(display)).getDisplayComponent();
    }

    private static javax.microedition.lcdui.Image displayImage() throws Exception {
        Object component = displayComponent();
        return (javax.microedition.lcdui.Image) field(component.getClass(), "displayImage").get(component);
    }

    /**
     * Whether the screen, read three times a frame apart as the host shows it, has only the colour
     * rgb in the rectangle each time (only true) or another colour there each time (only false).
     * The game draws straight onto the host's image, so one read may catch a frame half drawn.
     */
    boolean shows(boolean only, int rgb, int x, int y, int w, int h) throws Exception {
        int[] pixels = new int[w * h];
        for (int read = 0; read < 3; read++) {
            displayImage().getRGB(pixels, 0, w, x, y, w, h);
            boolean onlyRgb = true;
            for (int i = 0; i < pixels.length; i++) {
                onlyRgb &= (pixels[i] & 0xFFFFFF) == rgb;
            }
            if (onlyRgb != only) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    Object get(Object target, String name) throws Exception {
        Field f = field(target.getClass(), name);
        return f.get(target);
    }

    void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    Object stat(String className, String name) throws Exception {
        return field(cls(className), name).get(null);
    }

    Class<?> cls(String className) throws Exception {
        return Class.forName(className, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    int screenId() throws Exception {
        return ((Number) get(engine, "screenId")).intValue();
    }

    /** Presses and releases a key as the emulator's keypad does, a few frames apart. */
    void press(int keyCode) throws Exception {
        hold(keyCode, 200);
    }

    void hold(int keyCode, long millis) throws Exception {
        Method down = canvas.getClass().getMethod("keyPressed", int.class);
        Method up = canvas.getClass().getMethod("keyReleased", int.class);
        down.invoke(canvas, keyCode);
        Thread.sleep(millis);
        up.invoke(canvas, keyCode);
        Thread.sleep(200);
    }

    /** Waits until the condition holds, failing after the timeout. */
    void await(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }
}
