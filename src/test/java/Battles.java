/** Reaches a battle as a player does; keys are spaced by a game tick, since the game keeps one key. */
final class Battles {
    static GameCanvas g;

    static void key(int code) throws Exception {
        Phone.press(code);
        Thread.sleep(200);
    }

    static Object f(String name) throws Exception {
        return Phone.field(g, name);
    }

    static int i(String name) throws Exception {
        return ((Number) f(name)).intValue();
    }

    static void card(int slot, int steps, int type) throws Exception {
        ((int[]) f("cardData"))[slot] = steps << 24 | type << 16 | 1;
    }

    /** New game, through the floor-1 dialog, to the guard's menu; picks entry menuDown. */
    static void toScriptMenu(int menuDown) throws Exception {
        Play.newGameToMenu();
        g = Play.g;
        Play.choose(menuDown);
    }

    /** The guard's battle (script opcode 17), with the hero's HP restored by the keys 0 1 3. */
    static void guardBattle() throws Exception {
        toScriptMenu(1);
        Phone.until("card choice", () -> GameCanvas.gameState == 5 && GameCanvas.battlePhase == 5);
        key(48);
        key(49);
        key(51);
    }
}
