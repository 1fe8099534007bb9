import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Title entry 4: the run loop ends and Main.quit destroys the MIDlet. */
public class TitleExitTest {
    @Test
    public void exitEndsTheRunLoopAndTheMidlet() throws Exception {
        Play.title();
        final GameCanvas screen = Play.g;
        Phone.press(-3);
        Phone.until("exit entry", () -> GameCanvas.menuItem == 4);
        Phone.press(-5);
        Phone.until("Main.quit", () -> Main.instance == null);
        assertFalse(screen.running);
        // the emulator is back at its launcher, as the window shows
        Phone.until("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
