import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Overlays transmission tiles and their animated sprites onto the map.
 */
public final class TransmitOverlay {

    // ---- Raw tile data from map files ----
    public byte lastHealed;
    public byte[] kinds;     // tile type per entry
    public byte[] codes;     // tile column per entry
    public byte[] levels;    // tile row per entry

    public AnimatedSprite tileEffect = null;

    public byte stateAfterEffect;
    public byte healTick;
    public int cardSlideX;

    // ---- Scratch values for the draw loop ----
    private int ox_;
    private int oy_;
    private int dx_;
    private int dy_;
    private int di_;

    // number of type 17/18 entries
    private int tmpCount = 0;

    private Image transmitImage = GameCanvas.loadImage("/transmitImage.png");

    // ---- Track animation sprites ----
    public AnimatedSprite downTrack = null;  // "downtrans.bin"
    public AnimatedSprite localTrack = null; // "localtrans.bin"

    // ---- Derived tile cell lists (type 17/18) ----
    public byte[] kindsBuffer = null;
    public byte[] levelsBuffer = null;
    public boolean[] flipped;

    // ---- Track end-point tile info ----
    public byte headCode;
    public byte headLevel;
    public boolean active = false;

    public byte tailCode;
    public byte arrowCode;
    public byte tailLevel;
    public byte arrowLevel;

    // ---- Tile positions converted to pixels ----
    public int[] xOffsets;
    public int[] yOffsets;
    public int bodyX;
    public int bodyY;
    public int leftX;
    public int leftY;
    public int rightX;
    public int rightY;

    // ---- State flags ----
    public byte headState = -1;
    public byte tailState = -1;

    // ---- Static arrow position ----
    public static boolean visible = false;
    public static byte rowCount = 4;
    public static byte colCount = 3;
    public static int arrowX;
    public static int arrowY;
    public static Image arrowImage;

    private int rect2;

    public static byte lastHead = -1;
    public static byte lastTail = -1;
    public static byte phase;

    public TransmitOverlay() {
        // Load animation sprites
        try {
            // A load failure is printed, not rethrown, so construction still completes.
            downTrack = new AnimatedSprite(Main.instance.screen.transmitImage, "downtrans.bin");
            localTrack = new AnimatedSprite(Main.instance.screen.transmitImage, "localtrans.bin");
            downTrack.setSequence(0);
            localTrack.setSequence(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // These statics are shared by all instances and start over with each new overlay.
        lastHead = -1;
        lastTail = -1;
        phase = 0;

    }

    public final void layout() {
        int i;
        for(i = 0; i < this.kinds.length; ++i) {
            switch (this.kinds[i]) {
                case 17:
                    tmpCount++;
                    break;
                case 18:
                    tmpCount++;
            }
        }

        // Sized from the first pass; the second pass writes the same type 17/18 entries in the
        // same order, so it fills these arrays exactly.
        this.kindsBuffer = new byte[tmpCount];
        this.levelsBuffer = new byte[tmpCount];
        this.xOffsets = new int[tmpCount];
        this.yOffsets = new int[tmpCount];
        // Reset so the counter becomes the write index for the second pass.
        tmpCount = 0;

        for(i = 0; i < this.kinds.length; ++i) {
            switch (this.kinds[i]) {
                case 12:
                case 13:
                    this.headState = 0;
                    // Only the last type 12/13 entry is kept; earlier ones are overwritten.
                    this.headCode = this.codes[i];
                    this.headLevel = this.levels[i];
                    this.bodyX = GameCanvas.toScreenX(this.headCode, this.headLevel);
                    this.bodyY = GameCanvas.toScreenY(this.headCode, this.headLevel);
                    break;
                case 15:
                    this.tailState = 0;
                    this.tailCode = this.codes[i];
                    this.tailLevel = this.levels[i];
                    this.leftX = GameCanvas.toScreenX(this.tailCode, this.tailLevel);
                    // The tail and arrow ends are raised by tileDepth here, while the head is
                    // raised at draw time in paint.
                    this.leftY = GameCanvas.toScreenY(this.tailCode, this.tailLevel) - MapRenderer.tileDepth;
                    break;
                case 16:
                    this.tailState = 0;
                    this.arrowCode = this.codes[i];
                    this.arrowLevel = this.levels[i];
                    this.rightX = GameCanvas.toScreenX(this.arrowCode, this.arrowLevel);
                    this.rightY = GameCanvas.toScreenY(this.arrowCode, this.arrowLevel) - MapRenderer.tileDepth;
                    break;
                case 17:
                case 18:
                    this.kindsBuffer[tmpCount] = this.codes[i];
                    this.levelsBuffer[tmpCount] = this.levels[i];
                    this.xOffsets[tmpCount] = GameCanvas.toScreenX(this.kindsBuffer[tmpCount], this.levelsBuffer[tmpCount]);
                    this.yOffsets[tmpCount] = GameCanvas.toScreenY(this.kindsBuffer[tmpCount], this.levelsBuffer[tmpCount]);
                    tmpCount++;
            }
        }

        // The arrow sits at the fixed tile (rowCount, colCount), shifted 8 px right and 27 px up.
        arrowX = GameCanvas.toScreenX(rowCount, colCount) + 8;
        arrowY = GameCanvas.toScreenY(rowCount, colCount) - 27;
    }

    public final void paint(Graphics graphics) {
        // Stored positions are map-relative; scroll is read once per paint and added to each.
        this.ox_ = GameCanvas.scrollX;
        this.oy_ = GameCanvas.scrollY;

        // --- Draw head segment (type 12/13) ---
        if (this.headState != -1) {
            this.dx_ = this.ox_ + this.bodyX;
            this.dy_ = this.oy_ + this.bodyY;
            if (this.active) {
                this.downTrack.posX = this.dx_;
                this.downTrack.posY = this.dy_ - MapRenderer.tileDepth;
                this.downTrack.draw(graphics, 36);
                // Advances once per paint, so the animation rate follows the repaint rate.
                this.downTrack.nextFrame();
            } else {
                this.rect2 = this.dy_ - MapRenderer.tileDepth + 2;
                // Anchor 36 is BOTTOM|LEFT. The 44x22 clip shows one 44-px column of the strip,
                // and the -88 shift selects pixels 88..131.
                graphics.setClip(this.dx_, this.rect2 - 22, 44, 22);
                graphics.drawImage(this.transmitImage, this.dx_ - 88, this.rect2, 36);
            }
        }

        // --- Draw track entries (type 17/18) ---
        for(this.di_ = 0; this.di_ < this.kindsBuffer.length; ++this.di_) {
            this.dx_ = this.ox_ + this.xOffsets[this.di_];
            this.dy_ = this.oy_ + this.yOffsets[this.di_];
            this.rect2 = this.dy_ - MapRenderer.tileDepth + 2;
            graphics.setClip(this.dx_, this.rect2 - 22, 44, 22);
            if (!this.flipped[this.di_]) {
                // A -44 shift selects strip pixels 44..87.
                graphics.drawImage(this.transmitImage, this.dx_ - 44, this.rect2, 36);
            } else {
                // No shift selects pixels 0..43. The bottom sits at dy_-tileDepth, 2 px above the
                // clip's lower edge.
                graphics.drawImage(this.transmitImage, this.dx_ - 0, this.dy_ - MapRenderer.tileDepth, 36);
            }
        }

        // Restore the full-screen clip so the end sprites and arrow are not cut to the last tile's
        // window.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.tailState != -1) {
            this.dx_ = this.ox_ + this.leftX;
            this.dy_ = this.oy_ + this.leftY;
            this.localTrack.posX = this.dx_;
            this.localTrack.posY = this.dy_;
            this.localTrack.draw(graphics, 36);
            this.dx_ = this.ox_ + this.rightX;
            this.dy_ = this.oy_ + this.rightY;
            this.localTrack.posX = this.dx_;
            this.localTrack.posY = this.dy_;
            this.localTrack.draw(graphics, 36);
            // Advanced once after both draws, so both ends show the same frame.
            this.localTrack.nextFrame();
        }

        if (visible) {
            this.dx_ = this.ox_ + arrowX;
            this.dy_ = this.oy_ + arrowY;
            graphics.drawImage(Main.instance.screen.shadowImage, this.dx_, this.dy_, 36);
            graphics.drawImage(arrowImage, this.dx_, this.dy_, 36);
        }

    }

    /** Returns the tile type at the given position; 0 if none. */
    public final byte typeAt(int row, int col) {
        // Linear scan: the first matching entry wins when positions repeat.
        for(int i = 0; i < this.codes.length; ++i) {
            if (this.codes[i] == row && this.levels[i] == col) {
                return this.kinds[i];
            }
        }

        return 0;
    }

}
