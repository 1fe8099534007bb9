import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Board job 6: # opens the map, an arrow scrolls it up to the map's edge, the right soft key pans back to the hero. */
public class MapViewTest {
    @Test
    public void mapScrollsWithinBoundsAndReturnsToTheHero() throws Exception {
        Board.start();
        Board.quietMonsters();
        Phone.press(35);
        Phone.until("the map view", () -> GameCanvas.gameState == 6);
        Phone.press(-3); // the hero stands in column 0: left is at the edge already
        Thread.sleep(500);
        int x = GameCanvas.scrollX;
        int y = GameCanvas.scrollY;
        assertEquals(x, 68 - GameCanvas.toScreenX((byte) 0, (byte) 2));
        Phone.press(-2); // down: row 2 to the last row 4 is two cells of 11 px, steps of 2
        Thread.sleep(2500);
        assertEquals(y - 22, GameCanvas.scrollY);
        Phone.press(-7);
        Phone.until("back on the board", () -> GameCanvas.gameState == 4);
        Board.cardChoice();
        assertEquals(66 - GameCanvas.hero.pixelX, GameCanvas.scrollX);
        assertEquals(142 - GameCanvas.hero.pixelY, GameCanvas.scrollY);
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    /** The art is cut where the code names it: a type-9 cell, a bottom-anchored cell of row 2, a frame past 127. */
    @Test
    public void cellsAreCutFromTheColumnRowAndFrameTheyName() throws Exception {
        Phone.start(Main.class);
        final Image strip = Image.createImage(396, 44); // nine brick columns, each of its own colour
        Graphics g = strip.getGraphics();
        for (int k = 0; k < 9; k++) {
            g.setColor(0x100000 * (k + 1));
            g.fillRect(44 * k, 0, 44, 44);
        }
        final MapRenderer map = new MapRenderer();
        map.rows = 1;
        map.cols = 1;
        map.cells = new byte[][] {{9}};
        map.buildCellCoords();
        final Image board = Image.createImage(176, 208);
        Phone.onEventThread(() -> { // the game's painter shares the renderer's statics and the scroll
            Image brick = MapRenderer.brickImage;
            int x = GameCanvas.scrollX;
            int y = GameCanvas.scrollY;
            MapRenderer.brickImage = strip;
            GameCanvas.scrollX = 50;
            GameCanvas.scrollY = 100;
            map.drawCells(board.getGraphics());
            MapRenderer.brickImage = brick;
            GameCanvas.scrollX = x;
            GameCanvas.scrollY = y;
        });
        assertEquals(0x900000, rgb(board, 60, 70));

        Image rows = Image.createImage(10, 20); // a sheet of two 10x10 cells: red above green
        g = rows.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 10, 10);
        g.setColor(0x00ff00);
        g.fillRect(0, 10, 10, 10);
        TileSheet sheet = new TileSheet(rows, 10, 10);
        sheet.setIndex(1);
        sheet.setPosition(0, 40);
        Image out = Image.createImage(20, 50);
        sheet.drawBottom(out.getGraphics());
        assertEquals(0x00ff00, rgb(out, 5, 35));

        TileSheet digits = new TileSheet(GameCanvas.loadImage("/figue.png"), 5, 7); // the HUD's digits: 130 cells
        digits.setIndex(129);
        digits.draw(out.getGraphics());
    }
}
