import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Title entry 3: the help pages, turned by left and right with wrapping, closed by the right soft key. */
public class HelpTest {
    @Test
    public void helpPagesTurnAndWrapBothWaysAndTheRightSoftKeyClosesThem() throws Exception {
        Play.title();
        final GameCanvas screen = Play.g;
        BufferedImage title = Phone.screen();
        Phone.press(-4);
        Phone.until("help entry", () -> GameCanvas.menuItem == 3);
        Phone.press(-5);
        Phone.until("page 1", () -> GameCanvas.pageShown && Phone.field(screen, "messages") != null);
        assertEquals(0, screen.helpPage);
        // the help page replaces the title picture
        assertNotEquals(title.getRGB(1, 200), Phone.screen().getRGB(1, 200));
        Phone.press(-3);
        Phone.until("wrap to the last page", () -> screen.helpPage == 5);
        Thread.sleep(100); // a key pressed while the game thread rewraps the page is dropped
        Phone.press(-4);
        Phone.until("wrap to the first page", () -> screen.helpPage == 0);
        Thread.sleep(100);
        Phone.press(-4);
        Phone.until("page 2", () -> screen.helpPage == 1);
        Thread.sleep(100);
        Phone.press(-7);
        Phone.until("help closed", () -> !GameCanvas.pageShown);
        assertEquals(3, GameCanvas.menuItem);
    }

    /** The wrap keeps the text's last letter, whether it fits on the line or overflows onto a new one. */
    @Test
    public void wrappingKeepsTheLastLetter() throws Exception {
        Phone.start(Main.class);
        Font f = GameCanvas.smallFont;
        int w = f.charWidth('a');
        assertEquals(Arrays.asList("aa"), GameCanvas.wrapText("aa", 3 * w, f));
        assertEquals(Arrays.asList("aa", "a"), GameCanvas.wrapText("aaa", 2 * w, f));
    }

}
