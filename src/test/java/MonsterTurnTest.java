import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Board job 3: the hero clears a nest's mark by stopping on it; then a monster walks while the camera follows it, and the camera returns to the hero. */
public class MonsterTurnTest {
    @Test
    public void heroClearsANestThenAMonsterWalks() throws Exception {
        Board.start();
        final TransmitOverlay marks = (TransmitOverlay) Board.get("overlay");
        byte[] hp = (byte[]) Board.get("enemyHp");
        hp[1] = -3; // only monster 0, from the nest at (6,0), is awake
        marks.nestMarked[1] = false;
        final byte[] ex = (byte[]) Board.get("enemyTileX");
        final byte[] ey = (byte[]) Board.get("enemyTileY");
        ex[0] = 10; // far from the hero, at the top of the exit corridor
        ey[0] = 1;
        Board.place(6, 1, -1, 1);
        Phone.press(-5);
        Phone.until("the monsters' turn", () -> (Byte) Board.get("activeMonster") == 0);
        assertFalse(marks.nestMarked[0]);
        assertTrue("every mark is cleared", marks.exitOpen);
        Phone.until("monster 0 walks", () -> GameCanvas.boardState == 4);
        assertEquals("the camera holds the monster", 70, GameCanvas.scrollX + ((int[]) Board.get("enemyOffsetX"))[0]);
        assertTrue("it moved", ex[0] != 10 || ey[0] != 1);
        Phone.until("the hero's turn", () -> GameCanvas.boardState == 13);
        assertEquals("the camera is back on the hero", 66, GameCanvas.scrollX + GameCanvas.hero.pixelX);
    }
}
