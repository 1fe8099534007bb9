import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Music: the title track plays once the menu is in; * releases it and plays it again; hiding the canvas releases it, showing it plays it again. */
public class MusicTest {
    @Test
    public void starTogglesTheTitleTrackAndHideShowReleaseAndReplayIt() throws Exception {
        Play.title();
        final GameCanvas screen = Play.g;
        Phone.until("title track", () -> Phone.field(screen, "player") != null);
        Phone.press(42);
        Phone.until("music off", () -> !GameCanvas.musicOn);
        assertNull(Phone.field(screen, "player"));
        Phone.press(42);
        Phone.until("music on", () -> GameCanvas.musicOn && Phone.field(screen, "player") != null);

        Main.display.setCurrent(new Form("other"));
        Phone.until("hidden: inactive, music released", () -> !screen.active && Phone.field(screen, "player") == null);
        Main.display.setCurrent(screen);
        Phone.until("shown: active, title track again", () -> screen.active && Phone.field(screen, "player") != null);
    }
}
