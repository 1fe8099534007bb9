import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet inside the test JVM on MicroEmulator's headless phone (176 x 220 screen, record
 * stores in memory). The emulator is global to the JVM: start one MIDlet per JVM.
 */
public final class Phone {
    private Phone() {
    }

    /** Starts the MIDlet (its constructor and startApp run on this thread) unless it already runs. */
    public static synchronized <M extends MIDlet> M start(Class<M> midlet) {
        if (!midlet.isInstance(MIDletBridge.getCurrentMIDlet())) {
            // system class loader: the test sees the very classes and static fields the MIDlet uses
            Headless.main(new String[] {"--appclassloader", "system", midlet.getName()});
        }
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (!midlet.isInstance(m)) { // MicroEmulator only logs a failed start
            throw new IllegalStateException(midlet.getName() + " did not start, see the log");
        }
        sync(); // Display.setCurrent takes effect on the event thread
        return midlet.cast(m);
    }

    /** Polls cond until it holds, for at most 20 s; the game's own thread moves the state. */
    public static void until(String what, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Reads a field of the game that the game keeps private, e.g. field(screen, "collided"). */
    public static Object field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key through the event thread, as the phone does, and waits. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
    }

    /** Waits until the event thread has handled all that was queued so far (keys, paints). */
    public static void sync() {
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    /** Paints the current screen and returns a copy of it, taken between two paints. */
    public static BufferedImage screen() {
        display().repaint();
        final BufferedImage[] copy = new BufferedImage[1];
        onEventThread(new Runnable() {
            public void run() {
                BufferedImage shown = (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext()
                        .getDisplayComponent().getDisplayImage()).getImage();
                copy[0] = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
                copy[0].getGraphics().drawImage(shown, 0, 0, null);
            }
        });
        return copy[0];
    }

    /** Runs r on the event thread after all that is queued there, waits for it and rethrows. */
    public static void onEventThread(final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        final RuntimeException[] failed = new RuntimeException[1];
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    failed[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("event thread busy for 10 s");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failed[0] != null) {
            throw failed[0];
        }
    }
}
