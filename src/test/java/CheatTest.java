import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Board job 7: 0, 1, 3 in a row restore the hero's HP; another key in between breaks the sequence. */
public class CheatTest {
    @Test
    public void zeroOneThreeRestoresHp() throws Exception {
        Board.start();
        GameCanvas.hero.hp = 3;
        Phone.press(48);
        Phone.press(50);
        Phone.press(51);
        assertEquals(3, GameCanvas.hero.hp);
        Phone.press(48);
        Phone.press(49);
        Phone.press(51);
        assertEquals(GameCanvas.hero.maxHp, GameCanvas.hero.hp);
    }
}
