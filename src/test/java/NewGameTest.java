import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Title entry 1: a new hero, five cards, the floor-1 script, and the transition onto the floor. */
public class NewGameTest {
    @Test
    public void newGameDealsFiveCardsAndRunsTheFloorOneScript() throws Exception {
        Play.title();
        final GameCanvas screen = Play.g;
        Phone.press(-5);
        // past the transition squares and the floor load, the script's first dialog is up
        Phone.until("the floor-1 script's dialog", () -> GameCanvas.gameState == 0 && screen.map != null
                && ScriptScreen.state == 2);
        assertEquals(1, GameCanvas.hero.level);
        assertEquals(20, GameCanvas.hero.maxHp);
        assertEquals(0, GameCanvas.hero.exp);
        assertEquals(1, ScriptScreen.floorIndex);
        assertEquals(5, GameCanvas.cardData.length);
        for (int card : GameCanvas.cardData) {
            assertNotEquals(0, card);
        }
    }
}
