import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The menu's fight: a script battle whose win returns to the script's win entry. */
public class ScriptBattleTest {
    @Test
    public void wonBattleReturnsToTheScript() throws Exception {
        Play.newGameToMenu();
        GameCanvas g = Play.g;
        int attack = GameCanvas.hero.attack;
        Play.choose(1);
        Phone.until("battle", () -> GameCanvas.gameState == 5);
        assertEquals(3, GameCanvas.battleMode);
        Method end = GameCanvas.class.getDeclaredMethod("applyTransition", int.class);
        end.setAccessible(true);
        synchronized (g) { // the battle's own end, as its last blow calls it
            end.invoke(g, 0);
        }
        Phone.until("won dialog", () -> GameCanvas.gameState == 0 && ScriptScreen.state == 2);
        Play.untilBoard();
        assertEquals(attack + 2, GameCanvas.hero.attack);
        assertEquals(0x03050001, GameCanvas.cardData[1]);
        assertEquals("胜利", Phone.field(g.scriptScreen, "caption"));
    }
}
