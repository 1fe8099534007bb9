/*
 * Draws an isometric tile map from a grid of byte cell values. buildCellCoords must run after rows
 * and cols are set, and it precomputes each cell's unscrolled x/y. drawCells then offsets those
 * positions by the GameCanvas scroll each frame, skips cells outside the screen, and copies one
 * 44-pixel slice of brickImage per visible cell. cells must hold rows×cols entries before
 * drawCells, which also needs buildCellCoords to have run first because it reads cellX and cellY.
 * The static camera and bound fields are scratch state shared by both methods and by every
 * instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Isometric map
 */
public final class MapRenderer {
    public static Image brickImage = GameCanvas.loadImage("/brick.png");
    /**
     * Loop counters shared by both methods; being bytes, they compare against the byte rows and
     * cols, which cap at 127.
     */
    private byte rowIndex;
    private byte colIndex;
    /**
     * These static fields are shared by every MapRenderer instance; drawCells reloads all six at
     * its start, so values left in maxX/maxY by buildCellCoords do no harm.
     */
    private static int cameraX;        //    Camera x
    private static int cameraY;        //    Camera y
    private static int maxX;           //    Max x
    private static int maxY;           //    Max y
    private static int minX;           //    Min x
    private static int minY;           //    Min y
    public byte cols;                  //    Number of columns in map
    public byte rows;                  //    Number of rows in map
    public static byte tileWidth;
    public static byte tileHeight;
    public static byte tileDepth;
    public byte[][] cells = null;           //    Map cells
    /**
     * Unscrolled screen position of each cell's bottom-left corner, indexed [row][column] and
     * filled by buildCellCoords.
     */
    private int[][] cellX;             //    Cell x offset
    private int[][] cellY;             //    Cell y offset
    public Image fanesImage = GameCanvas.loadImage("/fane.png");
    public Image doorImage = GameCanvas.loadImage("/door.png");
    public Image unionImage;
    public Image cavityImage = GameCanvas.loadImage("/cavity.png");
    public Image pubImage = GameCanvas.loadImage("/pub.png");
    private int drawX;
    private int drawY;

    public MapRenderer() {
        unionImage = GameCanvas.loadImage("/labourunion.png");
    }

    /**
     * Build cell offsets from map size and isometric projection.
     */
    public final void buildCellCoords() {
        // The arrays are sized from rows and cols at call time, so the method must be rerun after
        // either changes.
        cellX = new int[rows][cols];
        cellY = new int[rows][cols];
        rowIndex = 0;
        while (rowIndex < rows) {
            // maxX/maxY are reused here as running cell coordinates
            maxY = 11 * rowIndex;
            maxX = -22 * rowIndex;
            // Each row starts one step back so that the first column's += lands on column 0,
            // giving x = 22·(col − row) and y = 11·(col + row). For example, row 1, column 2 gives
            // x = 22, y = 33, and row 2, column 0 gives x = −44, y = 22.
            maxY = maxY - 11;
            maxX = maxX - 22;
            colIndex = 0;
            while (colIndex < cols) {
                maxX += 22;
                maxY += 11;
                cellX[rowIndex][colIndex] = maxX;
                cellY[rowIndex][colIndex] = maxY;
                colIndex++;
            }
            rowIndex++;
        }
    }

    /**
     * Draw map cells.
     * @param g Graphics object
     */
    public final void drawCells(Graphics g) {
        // The camera comes from the shared scroll position; a cell's screen position is its
        // cellX/cellY plus this offset.
        cameraX = GameCanvas.scrollX;
        cameraY = GameCanvas.scrollY;
        // Bounds are in unscrolled coordinates: a cell is drawn only when its screen x lies
        // strictly between −43 and screenWidth + 43 and its screen y strictly between −21 and
        // screenHeight + 21. The margins let partly visible tiles through.
        minX = (-43 - cameraX);        //    Set min x
        minY = (-21 - cameraY);        //    Set min y
        maxX = (GameCanvas.screenWidth + 43 - cameraX);
        maxY = (GameCanvas.screenHeight + 21 - cameraY);
        rowIndex = 0;
        // Rows, then columns, are visited in increasing order. Because cellY grows with both, and
        // the 44-pixel clips overlap cells placed 22 apart, later and lower cells are painted over
        // earlier ones.
        while (rowIndex < rows) {
            colIndex = 0;
            while (colIndex < cols) {
                // Values 1 to 9 pick a tile from brickImage; any other value, including 0, draws
                // nothing.
                switch (cells[rowIndex][colIndex]) {
                    case 1:
                        if (cellX[rowIndex][colIndex] > minX && cellX[rowIndex][colIndex] < maxX && cellY[rowIndex][colIndex] > minY && cellY[rowIndex][colIndex] < maxY) {
                            drawX = cellX[rowIndex][colIndex] + cameraX;
                            drawY = cellY[rowIndex][colIndex] + cameraY;
                            // The clip is a 44×44 square whose bottom-left is the cell's screen
                            // point, so only one tile-wide slice of brickImage shows.
                            g.setClip(drawX, drawY - 44, 44, 44);
                            g.drawImage(brickImage, drawX - 0, drawY, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        }
                        break;
                    case 2:
                        if (cellX[rowIndex][colIndex] > minX && cellX[rowIndex][colIndex] < maxX && cellY[rowIndex][colIndex] > minY && cellY[rowIndex][colIndex] < maxY) {
                            drawX = cellX[rowIndex][colIndex] + cameraX;
                            drawY = cellY[rowIndex][colIndex] + cameraY;
                            g.setClip(drawX, drawY - 44, 44, 44);
                            // The image is shifted left by 44·(value − 1), so value 2 shows image
                            // columns 44–87. For example, with drawX = 32 the image's left edge is
                            // at −12, and the clip 32–75 covers exactly that slice.
                            g.drawImage(brickImage, drawX - 44, drawY, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        }
                        break;
                    case 3:
                        if (cellX[rowIndex][colIndex] > minX && cellX[rowIndex][colIndex] < maxX && cellY[rowIndex][colIndex] > minY && cellY[rowIndex][colIndex] < maxY) {
                            drawX = cellX[rowIndex][colIndex] + cameraX;
                            drawY = cellY[rowIndex][colIndex] + cameraY;
                            g.setClip(drawX, drawY - 44, 44, 44);
                            g.drawImage(brickImage, drawX - 88, drawY, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        }
                        break;
                    case 4:
                        if (cellX[rowIndex][colIndex] > minX && cellX[rowIndex][colIndex] < maxX && cellY[rowIndex][colIndex] > minY && cellY[rowIndex][colIndex] < maxY) {
                            drawX = cellX[rowIndex][colIndex] + cameraX;
                            drawY = cellY[rowIndex][colIndex] + cameraY;
                            g.setClip(drawX, drawY - 44, 44, 44);
                            g.drawImage(brickImage, drawX - 132, drawY, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        }
                        break;
                    case 5:
                        if (cellX[rowIndex][colIndex] > minX && cellX[rowIndex][colIndex] < maxX && cellY[rowIndex][colIndex] > minY && cellY[rowIndex][colIndex] < maxY) {
                            drawX = cellX[rowIndex][colIndex] + cameraX;
                            drawY = cellY[rowIndex][colIndex] + cameraY;
                            g.setClip(drawX, drawY - 44, 44, 44);
                            g.drawImage(brickImage, drawX - 176, drawY, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        }
                        break;
                    case 6:
                        if (cellX[rowIndex][colIndex] > minX && cellX[rowIndex][colIndex] < maxX && cellY[rowIndex][colIndex] > minY && cellY[rowIndex][colIndex] < maxY) {
                            drawX = cellX[rowIndex][colIndex] + cameraX;
                            drawY = cellY[rowIndex][colIndex] + cameraY;
                            g.setClip(drawX, drawY - 44, 44, 44);
                            g.drawImage(brickImage, drawX - 220, drawY, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        }
                        break;
                    case 7:
                        if (cellX[rowIndex][colIndex] > minX && cellX[rowIndex][colIndex] < maxX && cellY[rowIndex][colIndex] > minY && cellY[rowIndex][colIndex] < maxY) {
                            drawX = cellX[rowIndex][colIndex] + cameraX;
                            drawY = cellY[rowIndex][colIndex] + cameraY;
                            g.setClip(drawX, drawY - 44, 44, 44);
                            g.drawImage(brickImage, drawX - 264, drawY, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        }
                        break;
                    case 8:
                        if (cellX[rowIndex][colIndex] > minX && cellX[rowIndex][colIndex] < maxX && cellY[rowIndex][colIndex] > minY && cellY[rowIndex][colIndex] < maxY) {
                            drawX = cellX[rowIndex][colIndex] + cameraX;
                            drawY = cellY[rowIndex][colIndex] + cameraY;
                            g.setClip(drawX, drawY - 44, 44, 44);
                            g.drawImage(brickImage, drawX - 308, drawY, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        }
                        break;
                    case 9:
                        if (cellX[rowIndex][colIndex] > minX && cellX[rowIndex][colIndex] < maxX && cellY[rowIndex][colIndex] > minY && cellY[rowIndex][colIndex] < maxY) {
                            drawX = cellX[rowIndex][colIndex] + cameraX;
                            drawY = cellY[rowIndex][colIndex] + cameraY;
                            g.setClip(drawX, drawY - 44, 44, 44);
                            g.drawImage(brickImage, drawX - 352, drawY, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        }
                        break;
                    default:
                        break;
                }
                colIndex++;
            }
            rowIndex++;
        }
        // Restores the full-screen clip that each drawn cell narrowed, so later drawing isn't cut
        // to the last tile.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
