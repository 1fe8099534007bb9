/*
 * Draws the map's special tiles over the scrolled map: an exit, two warp ends, nest tiles of types
 * 17 and 18, and an NPC at npcCol/npcRow. Tile entries arrive as three parallel arrays. layout
 * scans them to record the exit and warp positions and to build per-nest cell and pixel lists.
 * paint then adds the current scroll offset to those stored pixels each frame. Still frames are
 * cut from one shared image through a 44×22 clip window, while the open exit and the warps use
 * AnimatedSprite sequences that paint advances as it draws them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Overlays transmission tiles and their animated sprites onto the map.
 */
public final class TransmitOverlay {

    // ---- Raw tile data from map files ----
    public byte lastHealed;
    /**
     * These are parallel arrays: entry i sits at (tileCols[i], tileRows[i]) with type
     * tileTypes[i]. layout and typeAt index all three with the same i, so they must be the same
     * length.
     */
    public byte[] tileTypes;     // tile type per entry
    public byte[] tileCols;     // tile column per entry
    public byte[] tileRows;    // tile row per entry

    public AnimatedSprite tileEffect = null;

    public byte stateAfterEffect;
    public byte healTick;
    public int cardSlideX;

    // ---- Scratch values for the draw loop ----
    private int offsetX;
    private int offsetY;
    private int drawX;
    private int drawY;
    private int nest;

    // number of type 17/18 entries
    private int nestCount = 0;

    /**
     * The image is read from the screen once, when the overlay is built, and is used for the
     * closed exit and every nest frame.
     */
    private Image transmitImage = Main.instance.screen.transmitImage;

    // ---- Track animation sprites ----
    public AnimatedSprite exitSprite = null;  // "downtrans.bin"
    public AnimatedSprite warpSprite = null; // "localtrans.bin"

    // ---- Derived tile cell lists (type 17/18) ----
    public byte[] nestCols = null;
    public byte[] nestRows = null;
    /**
     * This is indexed like nestCols. paint reads one flag per nest to pick between two frames, so
     * it must hold at least nestCols.length entries before paint runs.
     */
    public boolean[] nestMarked;

    // ---- Exit and warp tile info ----
    public byte exitCol;
    public byte exitRow;
    /**
     * When true, paint draws and advances exitSprite. When false, it draws a still 44×22 cut of
     * transmitImage.
     */
    public boolean exitOpen = false;

    public byte warp15Col;
    public byte warp16Col;
    public byte warp15Row;
    public byte warp16Row;

    // ---- Tile positions converted to pixels ----
    public int[] xOffsets;
    public int[] yOffsets;
    public int exitX;
    public int exitY;
    public int warp15X;
    public int warp15Y;
    public int warp16X;
    public int warp16Y;

    // ---- State flags ----
    public byte exitState = -1;
    /**
     * A value of -1 means the map has no tile of that kind. layout sets 0 on finding one, and
     * paint skips the group while it stays -1.
     */
    public byte warpState = -1;

    // ---- Static NPC position ----
    public static boolean npcVisible = false;
    public static byte npcCol = 4;
    public static byte npcRow = 3;
    public static int npcX;
    public static int npcY;
    public static Image npcImage;

    private int clipBottom;

    /**
     * These statics are shared by every instance; each constructor call resets them to -1, -1 and
     * 0.
     */
    public static byte scriptTileCol = -1;
    public static byte scriptTileRow = -1;
    public static byte scriptEntry;

    public TransmitOverlay() {
        // Load animation sprites
        try {
            exitSprite = new AnimatedSprite(Main.instance.screen.transmitImage, "downtrans.bin");
            warpSprite = new AnimatedSprite(Main.instance.screen.transmitImage, "localtrans.bin");
            exitSprite.setSequence(0);
            warpSprite.setSequence(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        scriptTileCol = -1;
        scriptTileRow = -1;
        scriptEntry = 0;

    }

    /**
     * Counts nest entries first so the four nest arrays can be sized exactly, then fills them in a
     * second pass. If several exit or warp entries share a type, the last one found wins.
     */
    public final void layout() {
        int i;
        for(i = 0; i < this.tileTypes.length; ++i) {
            switch (this.tileTypes[i]) {
                case 17:
                    nestCount++;
                    break;
                case 18:
                    nestCount++;
            }
        }

        this.nestCols = new byte[nestCount];
        this.nestRows = new byte[nestCount];
        this.xOffsets = new int[nestCount];
        this.yOffsets = new int[nestCount];
        // The count is reset here so the second pass can reuse it as the write index. It ends
        // equal to the array length again.
        nestCount = 0;

        for(i = 0; i < this.tileTypes.length; ++i) {
            switch (this.tileTypes[i]) {
                case 12:
                case 13:
                    this.exitState = 0;
                    this.exitCol = this.tileCols[i];
                    this.exitRow = this.tileRows[i];
                    // These are map-relative pixels. paint adds GameCanvas.scrollX/scrollY each
                    // frame, so layout need not rerun when the view scrolls.
                    this.exitX = GameCanvas.toScreenX(this.exitCol, this.exitRow);
                    this.exitY = GameCanvas.toScreenY(this.exitCol, this.exitRow);
                    break;
                case 15:
                    this.warpState = 0;
                    this.warp15Col = this.tileCols[i];
                    this.warp15Row = this.tileRows[i];
                    this.warp15X = GameCanvas.toScreenX(this.warp15Col, this.warp15Row);
                    // The two warp ends are raised by tileDepth here, while the exit is
                    // raised at draw time in paint.
                    this.warp15Y = GameCanvas.toScreenY(this.warp15Col, this.warp15Row) - MapRenderer.tileDepth;
                    break;
                case 16:
                    this.warpState = 0;
                    this.warp16Col = this.tileCols[i];
                    this.warp16Row = this.tileRows[i];
                    this.warp16X = GameCanvas.toScreenX(this.warp16Col, this.warp16Row);
                    this.warp16Y = GameCanvas.toScreenY(this.warp16Col, this.warp16Row) - MapRenderer.tileDepth;
                    break;
                case 17:
                case 18:
                    this.nestCols[nestCount] = this.tileCols[i];
                    this.nestRows[nestCount] = this.tileRows[i];
                    this.xOffsets[nestCount] = GameCanvas.toScreenX(this.nestCols[nestCount], this.nestRows[nestCount]);
                    this.yOffsets[nestCount] = GameCanvas.toScreenY(this.nestCols[nestCount], this.nestRows[nestCount]);
                    nestCount++;
            }
        }

        // The NPC sits at the fixed tile (npcCol, npcRow), shifted 8 px right and 27 px up.
        npcX = GameCanvas.toScreenX(npcCol, npcRow) + 8;
        npcY = GameCanvas.toScreenY(npcCol, npcRow) - 27;
    }

    /**
     * Draw order is exit, nests, warps, then NPC, so later items overlap earlier ones. layout must
     * have run first, since the nest loop reads nestCols.
     */
    public final void paint(Graphics graphics) {
        this.offsetX = GameCanvas.scrollX;
        this.offsetY = GameCanvas.scrollY;

        // --- Draw exit (type 12/13) ---
        if (this.exitState != -1) {
            this.drawX = this.offsetX + this.exitX;
            this.drawY = this.offsetY + this.exitY;
            if (this.exitOpen) {
                this.exitSprite.posX = this.drawX;
                this.exitSprite.posY = this.drawY - MapRenderer.tileDepth;
                this.exitSprite.draw(graphics, Graphics.BOTTOM | Graphics.LEFT);
                this.exitSprite.nextFrame();
            } else {
                // The clip window is 44 wide and 22 tall and ends 2 px below the raised tile top.
                // Drawing the image 88 px left of the window exposes its columns 88–131. For
                // example, with drawX=100 the image's left edge lands at x=12.
                this.clipBottom = this.drawY - MapRenderer.tileDepth + 2;
                graphics.setClip(this.drawX, this.clipBottom - 22, 44, 22);
                graphics.drawImage(this.transmitImage, this.drawX - 88, this.clipBottom, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // --- Draw nests (type 17/18) ---
        for(this.nest = 0; this.nest < this.nestCols.length; ++this.nest) {
            this.drawX = this.offsetX + this.xOffsets[this.nest];
            this.drawY = this.offsetY + this.yOffsets[this.nest];
            this.clipBottom = this.drawY - MapRenderer.tileDepth + 2;
            graphics.setClip(this.drawX, this.clipBottom - 22, 44, 22);
            if (!this.nestMarked[this.nest]) {
                // A shift of 44 exposes columns 44–87 of the image: the unmarked nest frame.
                graphics.drawImage(this.transmitImage, this.drawX - 44, this.clipBottom, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                // No shift selects pixels 0..43. The bottom sits at drawY-tileDepth, 2 px above the
                // clip's lower edge.
                graphics.drawImage(this.transmitImage, this.drawX - 0, this.drawY - MapRenderer.tileDepth, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // Restore the full-screen clip so the warp sprites and NPC are not cut to the last tile's
        // window.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.warpState != -1) {
            this.drawX = this.offsetX + this.warp15X;
            this.drawY = this.offsetY + this.warp15Y;
            this.warpSprite.posX = this.drawX;
            this.warpSprite.posY = this.drawY;
            // Both warp ends share one sprite and the same frame, positioned in turn.
            this.warpSprite.draw(graphics, Graphics.BOTTOM | Graphics.LEFT);
            this.drawX = this.offsetX + this.warp16X;
            this.drawY = this.offsetY + this.warp16Y;
            this.warpSprite.posX = this.drawX;
            this.warpSprite.posY = this.drawY;
            this.warpSprite.draw(graphics, Graphics.BOTTOM | Graphics.LEFT);
            // The frame is advanced only after both ends are drawn, so they animate in step.
            this.warpSprite.nextFrame();
        }

        if (npcVisible) {
            this.drawX = this.offsetX + npcX;
            this.drawY = this.offsetY + npcY;
            // The shadow is drawn first at the same bottom-left anchor, so the NPC image covers
            // it.
            graphics.drawImage(Main.instance.screen.shadowImage, this.drawX, this.drawY, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(npcImage, this.drawX, this.drawY, Graphics.BOTTOM | Graphics.LEFT);
        }

    }

    /** Returns the tile type at the given position; 0 if none. */
    public final byte typeAt(int col, int row) {
        // This is a linear scan of the raw entries; if two entries share a cell, the earliest
        // one's type is returned.
        for(int i = 0; i < this.tileCols.length; ++i) {
            if (this.tileCols[i] == col && this.tileRows[i] == row) {
                return this.tileTypes[i];
            }
        }

        return 0;
    }

}
