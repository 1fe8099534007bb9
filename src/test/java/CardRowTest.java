/*
 * Starts a new game on floor 1's board, checks that the card highlight wraps left from card 0 to
 * card 4 and right back to 0, then plays a hand-built card and follows the board from the played
 * state through the walk back to card choice.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Board job 1: the highlight wraps over the five cards; a type-5 card walks twice its steps and leaves the row. */
public class CardRowTest {
    @Test
    public void arrowsWrapTheHighlightAndSelectPlaysTheDoubledCard() throws Exception {
        Board.start();
        Phone.press(-3);
        Phone.until("wrap to the last card", () -> (Byte) Board.get("highlightIndex") == 4);
        Phone.press(-4);
        Phone.until("wrap to the first card", () -> (Byte) Board.get("highlightIndex") == 0);
        // Sleeping monsters keep any encounter or monster turn from cutting in before the row is
        // checked.
        Board.quietMonsters();
        GameCanvas.cardData[0] = 0x01050001; // 1 step, type 5
        // Card 1 is kept because the played card leaves the row and the others shift left, so card
        // 1 should end in slot 0.
        int next = GameCanvas.cardData[1];
        Phone.press(-5);
        Phone.until("the card is played", () -> GameCanvas.boardState == 13);
        // The one step of the card becomes a two-tile path.
        assertEquals(2, (byte) (Byte) Board.get("pathLength"));
        Phone.until("the hero walks", () -> GameCanvas.boardState == 3);
        assertEquals("the played card left the row", next, GameCanvas.cardData[0]);
        assertEquals(4, (byte) (Byte) Board.get("choiceCount"));
        Board.cardChoice();
        assertEquals("the hand is full again", 5, (byte) (Byte) Board.get("choiceCount"));
    }
}
