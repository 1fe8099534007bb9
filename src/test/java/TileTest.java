import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Board job 5: a warp end lands on the other end; the exit leads on only once every mark is cleared. */
public class TileTest {
    @Test
    public void warpLandsOnTheOtherEndAndTheExitWaitsForTheMarks() throws Exception {
        Board.start();
        Board.quietMonsters();
        TransmitOverlay tiles = (TransmitOverlay) Board.get("overlay");
        tiles.warp16Col = 10; // the 16 end moved to (10,2): on floor 1 both ends share a 4, which hid a swap
        tiles.warp16Row = 2;
        Board.place(8, 3, -2, 1); // onto the 15 end at (8,4)
        Phone.press(-5);
        Phone.until("the warp", () -> GameCanvas.boardState == 15);
        assertEquals(10, GameCanvas.hero.tileX);
        assertEquals(2, GameCanvas.hero.tileY);

        tiles.nestMarked[0] = true; // one nest still marked
        tiles.exitOpen = false;
        Board.cardChoice();
        Board.place(10, 1, -1, 1); // onto the exit at (10,0)
        Phone.press(-5);
        Phone.until("the hero's next turn", () -> GameCanvas.boardState == 13 && GameCanvas.hero.tileY == 0);
        Board.cardChoice();
        assertEquals(1, GameCanvas.floorNumber);

        tiles.nestMarked[0] = false;
        tiles.exitOpen = true;
        Board.place(10, 1, -1, 1);
        Phone.press(-5);
        Phone.until("the next floor", () -> GameCanvas.boardState == 99);
        assertEquals(2, GameCanvas.floorNumber);
    }
}
