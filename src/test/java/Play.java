/** A player's steps from the title through floor 1's script, shared by the tests. */
final class Play {
    static GameCanvas g;

    static void title() throws Exception {
        Phone.start(Main.class);
        g = Main.instance.screen;
        Phone.until("title menu", () -> GameCanvas.gameState == 2 && (Boolean) Phone.field(g, "collided"));
    }

    /**
     * Presses key until moved holds, again every 2 s: the game keeps one pending key and clears it
     * after each tick, so a press landing in between is lost, as on the phone.
     */
    static void press(int key, String what, java.util.concurrent.Callable<Boolean> moved) throws Exception {
        for (int i = 0; i < 10; i++) {
            Phone.press(key);
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end) {
                if (moved.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        }
        throw new AssertionError("no effect: " + what);
    }

    /** Presses Down until the open dialog closes; returns the pages turned. */
    static int pageDialog() throws Exception {
        int presses = 0;
        while (ScriptScreen.state == 2) {
            final byte line = g.scriptScreen.lineIndex;
            press(-2, "next page", () -> g.scriptScreen.lineIndex != line || ScriptScreen.state != 2);
            presses++;
        }
        return presses;
    }

    /** Waits for the intro's dialog, pages it and waits for the menu. */
    static void introToMenu() throws Exception {
        Phone.until("intro dialog", () -> GameCanvas.gameState == 0 && ScriptScreen.state == 2);
        pageDialog();
        Phone.until("menu", () -> ScriptScreen.state == 6);
    }

    static void newGameToMenu() throws Exception {
        title();
        press(-5, "new game", () -> GameCanvas.gameState != 2);
        introToMenu();
    }

    /** Walks the menu down to row index and selects it. */
    static void choose(int index) throws Exception {
        for (int i = 1; i <= index; i++) {
            final int row = i;
            press(-2, "menu row " + row, () -> g.scriptScreen.menuIndex == row);
        }
        press(-5, "menu closed", () -> ScriptScreen.state != 6);
    }

    /** Pages any dialog on the way until the board waits for a card. */
    static void untilBoard() throws Exception {
        Phone.until("board", () -> {
            if (GameCanvas.gameState == 0 && ScriptScreen.state == 2) {
                pageDialog();
            }
            return GameCanvas.gameState == 4 && GameCanvas.boardState == 2;
        });
    }
}
