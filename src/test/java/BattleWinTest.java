import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Beating every monster: exp, the level up at 30 with its stat rises, and the script's win entry. */
public class BattleWinTest {
    @Test
    public void aCardThatHitsAllBeatsThemLevelsUpAndLeavesToTheScript() throws Exception {
        Battles.guardBattle();
        GameCanvas.hero.exp = 29;
        Battles.card(0, 99, 4);
        Battles.key(-5);
        Phone.until("the level up", () -> GameCanvas.hero.level == 2);
        assertTrue(GameCanvas.hero.exp < 30); // later kills of the same blow count again
        assertEquals(25, GameCanvas.hero.maxHp);
        assertEquals(25, GameCanvas.hero.hp);
        assertEquals(5, GameCanvas.hero.attack);
        assertEquals(3, GameCanvas.hero.dodge);
        Phone.until("the victory banner", () -> GameCanvas.battlePhase == 99 && (Boolean) Battles.f("won"));
        // entry 5 of SC_floor1 (won) adds 2 to attack
        Phone.until("the script's win entry", () -> GameCanvas.gameState == 0 && GameCanvas.hero.attack == 7);
    }
}
