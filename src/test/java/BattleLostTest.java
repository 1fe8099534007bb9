import org.junit.Test;

/** An encounter on the board lost: the hero falls at 0 HP, the defeat banner, any key to the title. */
public class BattleLostTest {
    @Test
    public void theHeroAtZeroHpEndsTheGameAndAnyKeyReturnsToTheTitle() throws Exception {
        Battles.toScriptMenu(0);
        Phone.until("the board", () -> GameCanvas.gameState == 4 && GameCanvas.boardState == 2);
        // the encounter prompt as a walk sets it; up matches direction 0, so the hero strikes first
        GameCanvas.battleMode = 1;
        GameCanvas.attackDir = 0;
        GameCanvas.boardState = 10;
        Battles.key(-1);
        Phone.until("card choice", () -> GameCanvas.gameState == 5 && GameCanvas.battlePhase == 5);
        GameCanvas.hero.hp = 1;
        Battles.card(0, 1, 0);
        for (Entry e : (Iterable<Entry>) Battles.f("monsterList")) e.hp = 9;
        Battles.key(-5);
        Battles.key(-5);
        Phone.until("the hero down", () -> GameCanvas.battlePhase == 9 && GameCanvas.hero.hp == 0);
        Phone.until("the continue prompt", () -> GameCanvas.battlePhase == 98 && Battles.i("failCount") >= 10);
        Battles.key(50);
        Phone.until("the title", () -> GameCanvas.gameState == 2 && GameCanvas.menuItem == 1);
    }
}
