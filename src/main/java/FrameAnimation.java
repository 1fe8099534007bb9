/*
 * Cuts a sprite sheet into equal cells, numbered left to right and then top to bottom, and draws
 * one cell at a time by clipping to that cell and shifting the whole sheet. Four frame sequences,
 * each a byte array of cell indices, are stored by setSequence and chosen by selectSequence.
 * nextFrame steps through the active sequence and wraps at its end. draw treats screenX, screenY
 * as the cell's bottom-left corner and restores the full-screen clip afterwards. Until a sequence
 * is selected, every cell plays in order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {
    public int screenX;
    public byte[] sequence1;
    private int drawX;
    public Image sheet;
    private int drawY;
    public byte[] sequence2;
    public int frameWidth;
    public byte[] sequence3;
    public int frameHeight;
    public byte[] sequence4;
    public int frameCount;
    public int[] frameOffsetX;
    public int[] frameOffsetY;
    public byte[] activeSequence;
    private int frameIndex;
    public int screenY;

    public FrameAnimation(Image image, int width, int height) {
        // The sheet must divide exactly into cells of at least 1 by 1 pixel, so every cell is
        // whole; otherwise the constructor throws.
        if (width < 1 || height < 1 || (image.getWidth() % width) != 0 || (image.getHeight() % height) != 0) {
            throw new IllegalArgumentException();
        }
        this.initFrames(image, width, height);
    }

    public final void selectSequence(byte type) {
        // Any type other than 1 to 4 leaves activeSequence null; frameIndex restarts at 0 in every
        // case.
        activeSequence = null;
        frameIndex = 0;
        switch (type) {
            case 1:
                activeSequence = sequence1;
                break;
            case 2:
                activeSequence = sequence2;
                break;
            case 3:
                activeSequence = sequence3;
                break;
            case 4:
                activeSequence = sequence4;
                break;
        }
    }

    public final void restart() {
        frameIndex = 0;
    }

    public final void setSequence(byte[] seq, byte type) {
        // Only keeps a reference to seq, and a type outside 1 to 4 is ignored; the playing
        // sequence changes only on the next selectSequence.
        switch (type) {
            case 1:
                sequence1 = null;
                sequence1 = seq;
                break;
            case 2:
                sequence2 = null;
                sequence2 = seq;
                break;
            case 3:
                sequence3 = null;
                sequence3 = seq;
                break;
            case 4:
                sequence4 = null;
                sequence4 = seq;
                break;
        }
    }

    private void initFrames(Image image, int width, int height) {
        int imageW = image.getWidth();
        int imageH = image.getHeight();
        int cols = imageW / width;
        int rows = imageH / height;
        this.sheet = image;
        this.frameWidth = width;
        this.frameHeight = height;
        // Example: a 96 by 64 sheet with 32 by 32 cells gives 3 columns, 2 rows and 6 cells, and
        // cell 4 sits at offset (32, 32).
        this.frameCount = cols * rows;
        this.frameOffsetX = new int[frameCount];
        this.frameOffsetY = new int[frameCount];
        this.frameIndex = 0;
        this.activeSequence = new byte[frameCount];
        int index = 0;
        for (int y = 0; y < imageH; y += height) {
            for (int x = 0; x < imageW; x += width) {
                frameOffsetX[index] = x;
                frameOffsetY[index] = y;
                // The default sequence plays cells 0 to frameCount - 1 in order.
                activeSequence[index] = (byte) index;
                index++;
            }
        }
    }

    public final void nextFrame() {
        // Wraps by the length of the active sequence: with 4 entries, index 3 goes back to 0.
        frameIndex = (frameIndex + 1) % activeSequence.length;
    }

    public final void draw(Graphics g) {
        this.drawX = this.screenX;
        // screenY is the bottom edge, so the clip rectangle starts frameHeight above it.
        this.drawY = this.screenY - this.frameHeight;
        g.setClip(this.drawX, this.drawY, this.frameWidth, this.frameHeight);
        // The sheet is moved left and up by the cell's offset so that only that cell falls inside
        // the clip.
        g.drawImage(this.sheet, this.screenX - this.frameOffsetX[this.activeSequence[this.frameIndex]], this.drawY - this.frameOffsetY[this.activeSequence[this.frameIndex]], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
