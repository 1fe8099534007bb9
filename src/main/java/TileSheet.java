import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet {
    public int x;           // tile sheet position
    public int y;
    public Image image;     // tile sheet image
    public int cellWidth;   // one tile size
    public int cellHeight;
    public int frameCount;  // number of frames
    public int[] frameX;    // tile source positions
    public int[] frameY;
    public int[] frameOrder;// tile order in animation
    private int currentIndex;
    private boolean orderFixed;
    private int drawX;
    private int drawY;

    /**
     * Create a new tile sheet using the given parameters.
     */
    public TileSheet(Image image, int cellWidth, int cellHeight) {
        // The < 1 tests come first so the % checks never divide by zero; the image must split into
        // whole cells.
        if (cellWidth < 1 || cellHeight < 1 || image.getWidth() % cellWidth != 0 || image.getHeight() % cellHeight != 0) {
            throw new IllegalArgumentException();
        }
        init(image, cellWidth, cellHeight);
    }

    /**
     * Set the position of the top-left corner.
     * @param x     X position in viewport
     * @param y     Y position in viewport
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    private void init(Image image, int cellWidth, int cellHeight) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int frameColumns = imageWidth / cellWidth;
        int frameRows = imageHeight / cellHeight;
        this.image = image;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        frameCount = frameColumns * frameRows;
        frameX = new int[frameCount];
        frameY = new int[frameCount];
        currentIndex = 0;
        // frameOrder is rebuilt in natural order unless orderFixed is set.
        if (!orderFixed) {
            frameOrder = new int[frameCount];
        }
        int index = 0;
        // Frames are numbered row by row. A 64x32 image of 16x16 cells gives 8 frames, with frame
        // 5 at (16, 16).
        for (int y = 0; y < imageHeight; y += cellHeight) {
            for (int x = 0; x < imageWidth; x += cellWidth) {
                frameX[index] = x;
                frameY[index] = y;
                if (!orderFixed) {
                    frameOrder[index] = index;
                }
                index++;
            }
        }
    }

    /**
     * Manually set the current frame index.
     */
    public final void setIndex(int index) {
        // Bounds follow frameOrder, which holds one entry per frame.
        if (index < 0 || index >= frameOrder.length) {
            throw new IndexOutOfBoundsException();
        }
        currentIndex = index;
    }

    /**
     * Advance to the next frame, cycling if needed.
     */
    public final void advance() {
        // Wraps to 0 after the last entry.
        currentIndex = (currentIndex + 1) % frameOrder.length;
    }

    /**
     * Draw the tile at its current position.
     */
    public final void draw(Graphics g) {
        // Clips to one cell, then shifts the whole sheet so the chosen frame lands in it; the
        // full-screen clip is restored afterwards.
        g.setClip(x, y, cellWidth, cellHeight);
        g.drawImage(image, x - frameX[frameOrder[currentIndex]], y - frameY[frameOrder[currentIndex]], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draw the tile, positioning from the bottom left.
     */
    public final void drawBottom(Graphics g) {
        drawX = x;
        // Here y is the bottom edge, so the cell spans y - cellHeight to y.
        drawY = y - cellHeight;
        g.setClip(drawX, drawY, cellWidth, cellHeight);
        g.drawImage(image, x - frameX[frameOrder[currentIndex]], drawY - frameY[frameOrder[currentIndex]], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draw the tile, positioning from the center.
     */
    public final void drawCentered(Graphics g) {
        // x and y are the center: a 16x24 cell at (50, 50) clips to (42, 38, 16, 24).
        drawX = x - (cellWidth >> 1);
        drawY = y - (cellHeight >> 1);
        g.setClip(drawX, drawY, cellWidth, cellHeight);
        g.drawImage(image, drawX - frameX[frameOrder[currentIndex]], drawY - frameY[frameOrder[currentIndex]], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
