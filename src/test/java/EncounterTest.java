/*
 * Places an awake monster next to the hero, plays a card towards it and answers the encounter
 * prompt with the key that matches the shown direction.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Board job 4: walking onto a monster opens the prompt; the shown direction keeps the hero's first strike. */
public class EncounterTest {
    @Test
    public void promptThenTheShownDirectionOpensTheBattle() throws Exception {
        Board.start();
        Board.quietMonsters();
        ((byte[]) Board.get("enemyHp"))[0] = 0;
        ((byte[]) Board.get("enemyTileX"))[0] = 1;
        ((byte[]) Board.get("enemyTileY"))[0] = 2;
        // The hero stands on (0,2), beside the monster put on (1,2), with a three-step card.
        Board.place(0, 2, -4, 3);
        Phone.press(-5);
        Phone.until("the prompt", () -> GameCanvas.boardState == 10);
        byte dir = GameCanvas.attackDir;
        // attackDir 0 to 3 picks up, down, left or right.
        Phone.press(new int[] {-1, -2, -3, -4}[dir]);
        Phone.until("the transition squares", () -> GameCanvas.gameState == 7);
        assertEquals("the right key keeps the first strike", dir, GameCanvas.attackDir);
        assertEquals(5, GameCanvas.transitionTarget);
    }
}
