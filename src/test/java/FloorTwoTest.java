/*
 * From a new game, picks the third script menu entry and waits for floor 2's board in card choice.
 * It then checks the map's width, the floor message, the hero's start tile and that no NPC is
 * shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The menu's way down: opcode 1 loads floor 2 with its message. */
public class FloorTwoTest {
    @Test
    public void straightDownLoadsFloorTwo() throws Exception {
        Play.newGameToMenu();
        Play.choose(2);
        Phone.until("floor 2 board", () -> GameCanvas.floorNumber == 2 && GameCanvas.gameState == 4
                && GameCanvas.boardState == 2);
        assertEquals(7, Play.g.map.cols);
        assertEquals("第二层", GameCanvas.message);
        assertEquals(0, GameCanvas.hero.tileX);
        assertEquals(1, GameCanvas.hero.tileY);
        assertFalse(TransmitOverlay.npcVisible);
    }
}
