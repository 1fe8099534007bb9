import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Beating every monster: exp, the level up at 30 with its stat rises, and the script's win entry. */
public class BattleWinTest {
    @Test
    public void aCardThatHitsAllBeatsThemLevelsUpAndLeavesToTheScript() throws Exception {
        Battles.guardBattle();
        GameCanvas.hero2.exp = 29;
        Battles.card(0, 99, 4);
        Battles.key(-5);
        Phone.until("the level up", () -> GameCanvas.hero2.level == 2);
        assertTrue(GameCanvas.hero2.exp < 30); // later kills of the same blow count again
        assertEquals(25, GameCanvas.hero2.maxHp);
        assertEquals(25, GameCanvas.hero2.hp);
        assertEquals(5, GameCanvas.hero2.attack);
        assertEquals(3, GameCanvas.hero2.dodge);
        Phone.until("the victory banner", () -> GameCanvas.actionPhase == 99 && (Boolean) Battles.f("fleeing"));
        // entry 5 of SC_floor1 (won) adds 2 to attack
        Phone.until("the script's win entry", () -> GameCanvas.gameState == 0 && GameCanvas.hero2.attack == 7);
    }
}
