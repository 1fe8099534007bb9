import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start: intro images, the title caption's reveal, the menu sliding in, left and right. */
public class StartTest {
    @Test
    public void introEndsOnTheTitleMenuWhoseEntriesTheArrowsWalk() throws Exception {
        Play.title();
        final GameCanvas screen = Play.g;
        assertEquals(1, GameCanvas.menuItem);
        Phone.press(-4);
        // no save yet, so Continue (2) is skipped
        Phone.until("help entry", () -> GameCanvas.menuItem == 3);
        Phone.press(-4);
        Phone.until("exit entry", () -> GameCanvas.menuItem == 4);
        Phone.press(-4);
        Phone.until("wrap to new game", () -> GameCanvas.menuItem == 1);
        Phone.press(-3);
        Phone.until("wrap back to exit", () -> GameCanvas.menuItem == 4);
    }
}
