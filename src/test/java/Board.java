/** Brings a new game to floor 1's board, as a player does, and places the hero for the board tests. */
final class Board {
    static GameCanvas screen;

    private Board() {
    }

    /** New game from the title, through the floor-1 script (down turns the text, select picks 开始探索). */
    static GameCanvas start() throws Exception {
        Play.newGameToMenu();
        screen = Play.g;
        Play.choose(0);
        Play.untilBoard();
        return screen;
    }

    static void cardChoice() throws Exception {
        Phone.until("card choice", () -> GameCanvas.gameState == 4 && GameCanvas.boardState == 2);
    }

    static Object get(String name) throws Exception {
        return Phone.field(screen, name);
    }

    /** Puts the hero on tile (col,row) with a facing, centred as a warp does, and makes card 0 n steps. */
    static void place(int col, int row, int facing, int steps) {
        TransmitConfig h = GameCanvas.hero;
        h.tileX = (byte) col;
        h.tileY = (byte) row;
        h.pixelX = GameCanvas.toScreenX(h.tileX, h.tileY) - 2;
        h.pixelY = GameCanvas.toScreenY(h.tileX, h.tileY) - 28;
        GameCanvas.scrollX = 68 - GameCanvas.toScreenX(h.tileX, h.tileY);
        GameCanvas.scrollY = 170 - GameCanvas.toScreenY(h.tileX, h.tileY);
        GameCanvas.facing = (byte) facing;
        GameCanvas.cardData[0] = steps << 24 | 1;
    }

    /** Keeps the two nest monsters asleep and their marks cleared, so no encounter interferes. */
    static void quietMonsters() throws Exception {
        byte[] hp = (byte[]) get("enemyHp");
        TransmitOverlay b = (TransmitOverlay) get("overlay");
        for (int i = 0; i < hp.length; i++) {
            hp[i] = -3;
            b.nestMarked[i] = false;
        }
    }
}
