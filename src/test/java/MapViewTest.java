import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Board job 6: # opens the map, an arrow scrolls it up to the map's edge, the right soft key pans back to the hero. */
public class MapViewTest {
    @Test
    public void mapScrollsWithinBoundsAndReturnsToTheHero() throws Exception {
        Board.start();
        Board.quietMonsters();
        Phone.press(35);
        Phone.until("the map view", () -> GameCanvas.gameState == 6);
        Phone.press(-3); // the hero stands in column 0: left is at the edge already
        Thread.sleep(500);
        int x = GameCanvas.scrollX;
        int y = GameCanvas.scrollY;
        assertEquals(x, 68 - GameCanvas.toScreenX((byte) 0, (byte) 2));
        Phone.press(-2); // down: row 2 to the last row 4 is two cells of 11 px, steps of 2
        Thread.sleep(2500);
        assertEquals(y - 22, GameCanvas.scrollY);
        Phone.press(-7);
        Phone.until("back on the board", () -> GameCanvas.gameState == 4);
        Board.cardChoice();
        assertEquals(66 - GameCanvas.hero2.pixelX, GameCanvas.scrollX);
        assertEquals(142 - GameCanvas.hero2.pixelY, GameCanvas.scrollY);
    }
}
