import org.junit.Test;

/** Give up: the script's game over (opcode 18), then any key returns to the title. */
public class GameOverTest {
    @Test
    public void givingUpEndsTheGameAndAnyKeyReturnsToTheTitle() throws Exception {
        Play.newGameToMenu();
        final GameCanvas g = Play.g;
        Play.choose(3); // give up
        Phone.until("farewell", () -> ScriptScreen.state == 2);
        Play.pageDialog();
        Phone.until("game over", () -> ScriptScreen.state == 7 && (Byte) Phone.field(g.scriptScreen, "timer") <= 0);
        Play.press(50, "any key", () -> GameCanvas.gameState != 0);
        Play.title();
    }
}
