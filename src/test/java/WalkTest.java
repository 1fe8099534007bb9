import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Board job 2: the walk follows the corridor to the first fork, the arrows show the open ways, an arrow picks one. */
public class WalkTest {
    @Test
    public void walkStopsAtTheForkAndAnArrowPicksTheWay() throws Exception {
        Board.start();
        assertEquals("the placed hero stands on its first frame", 0, Phone.field(GameCanvas.heroSprite, "frameIndex"));
        Board.quietMonsters();
        Board.place(0, 2, -4, 4);
        int scroll = GameCanvas.scrollX;
        Phone.press(-5);
        Phone.until("the fork", () -> GameCanvas.boardState == 8);
        assertEquals(2, GameCanvas.hero.tileX);
        assertEquals(2, GameCanvas.hero.tileY);
        assertTrue("the board scrolled with the hero", GameCanvas.scrollX < scroll);
        Phone.screen(); // the arrows are drawn; the way back (left) is hidden
        assertArrayEquals(new boolean[] {true, true, false, true}, (boolean[]) Board.get("arrowVisible"));
        Phone.press(-1);
        Phone.until("walking up", () -> GameCanvas.hero.tileY < 2);
        assertEquals(-1, GameCanvas.facing);
        assertArrayEquals("the walk plays the up frames", new byte[] {0, 1, 2}, GameCanvas.heroSprite.activeSequence);
        Phone.screen(); // draws the walking hero
        Phone.until("end of the walk on the heal tile", () -> GameCanvas.boardState == 19);
        assertEquals(0, GameCanvas.hero.tileY);
    }
}
