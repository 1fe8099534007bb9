import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Title entry 2: a save made by the floor script (opcode 2) is offered and restored. */
public class ContinueTest {
    @Test
    public void aSaveMadeInPlayIsOfferedAndRestoredByContinue() throws Exception {
        Play.title();
        final GameCanvas screen = Play.g;
        screen.openSaveData(); // a restart before any save: the store holds only its default record
        assertFalse(GameCanvas.saveExists);
        // the default record reads back in saveGame's order: a level-1 hero on floor 1
        TransmitConfig hero = GameCanvas.hero;
        String text = GameCanvas.dialogText;
        GameCanvas.hero = new TransmitConfig();
        screen.loadGame();
        assertEquals(1, GameCanvas.hero.level);
        assertEquals(1, GameCanvas.hero.dodge);
        assertEquals(1, GameCanvas.floorNumber);
        assertEquals("", GameCanvas.dialogText);
        GameCanvas.hero = hero;
        GameCanvas.dialogText = text;
        Phone.press(-5);
        Phone.until("the floor-1 dialog", () -> GameCanvas.gameState == 0 && ScriptScreen.state == 2);
        while (ScriptScreen.state == 2) {
            Phone.press(-2);
            Thread.sleep(150);
        }
        Phone.until("the guard's menu", () -> ScriptScreen.state == 6);
        GameCanvas.hero.attack = 7; // a stat that differs from a new hero's
        Phone.press(-5); // 开始探索: saves, then back to the board
        Phone.until("the board", () -> GameCanvas.gameState == 4 && GameCanvas.boardState == 2);
        String task = GameCanvas.dialogText;

        // what a restart runs: the store now exists, so Continue is offered
        GameCanvas.saveExists = false;
        screen.openSaveData();
        assertTrue(GameCanvas.saveExists);

        Phone.press(-6); // in-game menu, its third entry returns to the title
        Phone.until("the in-game menu", () -> GameCanvas.gameState == 2 && GameCanvas.menuItem == 8);
        Phone.press(-3);
        Phone.until("the return-to-title entry", () -> GameCanvas.menuItem == 10);
        Phone.press(-5);
        Phone.until("the title", () -> GameCanvas.stateUnderMenu == 0 && GameCanvas.menuItem == 1);
        Phone.press(-4);
        Phone.until("the continue entry", () -> GameCanvas.menuItem == 2);
        GameCanvas.dialogText = null;
        Phone.press(-5);
        Phone.until("the saved floor's script", () -> GameCanvas.gameState == 0 && ScriptScreen.state == 2);
        assertEquals(7, GameCanvas.hero.attack);
        assertEquals(1, GameCanvas.floorNumber);
        assertEquals(task, GameCanvas.dialogText);
        assertEquals(Integer.valueOf(1), ScriptScreen.variables.get("explored"));
    }
}
