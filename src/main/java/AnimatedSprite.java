import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite with animation capability
 */
public final class AnimatedSprite {
    private Image image;                // sprite texture
    private short[] partRects;       // position and size of each sprite part in the texture
    private byte[][][] frames;          // each part of each frame: sprite number, position in frame
    private byte[][] frameSteps;        // x/y step offset after each frame
    private int currentSequence = -1;   // current animation
    private int currentFrame = -1;      // current frame index
    public int posX = 0;                // sprite x position
    public int posY = 0;                // sprite y position
    public boolean moving = false;      // sprite is moving
    public boolean loop = true;         // animation is looping
    public int savedX = 0;              // looped sprites use these as "home position"
    public int savedY = 0;
    private DirectGraphics directGraphics = null;

    /**
     * Create a new sprite using a PNG file (loaded using Image.createImage) and a BIN file (loaded using resourceAsStream)
     */
    public AnimatedSprite(String pngName) {
        // If the PNG fails to load, the IOException is ignored and the sprite keeps a null
        // texture.
        Image pngImage = null;
        try {
            pngImage = Image.createImage("/" + pngName + ".png");
        } catch (IOException exception) {
        }
        
        try {
            InputStream binStream = getClass().getResourceAsStream("/" + pngName + ".bin");
            loadFrames(pngImage, binStream);
            
            binStream.close();
        } catch (IOException exception) {
        }
    }

    /**
     * Create a new sprite using an existing Image texture and a BIN file (loaded using resourceAsStream)
     */
    public AnimatedSprite(Image texture, String binName) {
        try {
            InputStream binStream = getClass().getResourceAsStream("/" + binName);
            loadFrames(texture, binStream);
            
            binStream.close();
        } catch (IOException exception) {
        }
    }

    /**
     * BIN layout: part count, then five bytes per part (one ignored, then x, y, width and height
     * in the texture), then a sequence count. Each sequence has a frame count; each frame has a
     * part count, an x and y position, and four bytes per part (part index, x offset, y offset,
     * draw mode).
     */
    private void loadFrames(Image texture, InputStream binStream) throws IOException {
        image = texture;
        try {
            int partCount = binStream.read();
            partRects = new short[partCount * 4];
            for (int i = 0; i < partCount; i++) {
                // one skipped byte, then part position in parts texture: xd, yd
                binStream.read();
                // read() yields 0..255 here, so texture coordinates and part sizes are unsigned.
                partRects[i * 4] = (short) binStream.read();
                partRects[(i * 4) + 1] = (short) binStream.read();

                // part size in parts texture: wd, hd
                partRects[(i * 4) + 2] = (short) binStream.read();
                partRects[(i * 4) + 3] = (short) binStream.read();
            }
            
            int sequenceCount = binStream.read();
            frames = new byte[sequenceCount][][];
            frameSteps = new byte[sequenceCount][];
            for (int i = 0; i < frames.length; i++) {
                int frameCount = binStream.read();
                frames[i] = new byte[frameCount][];
                // Four bytes per frame: x step, y step, right extent, bottom extent.
                frameSteps[i] = new byte[frameCount * 4];
                for (int j = 0; j < frames[i].length; j++) {
                    // part count (byte), x move, y move
                    int framePartCount = binStream.read();
                    frameSteps[i][j * 4] = (byte) binStream.read();
                    frameSteps[i][(j * 4) + 1] = (byte) binStream.read();
                    
                    // max x width and y height of each frame
                    frameSteps[i][(j * 4) + 2] = 0;
                    frameSteps[i][(j * 4) + 3] = 0;
                    frames[i][j] = new byte[framePartCount * 4];
                    for (int k = 0; k < framePartCount; k++) {
                        // part index and part offsets (signed byte)
                        frames[i][j][k * 4] = (byte) binStream.read();
                        frames[i][j][(k * 4) + 1] = (byte) binStream.read();
                        frames[i][j][(k * 4) + 2] = (byte) binStream.read();

                        // draw mode (2 = horizontally flipped)
                        frames[i][j][(k * 4) + 3] = (byte) binStream.read();
                        // Mode 4 is stored as 2, so drawing only has to test for 2.
                        if (frames[i][j][(k * 4) + 3] == 4) {
                            frames[i][j][(k * 4) + 3] = 2;
                        }
                        // Slots 2 and 3 grow to the furthest right and bottom edge of any part and
                        // never drop below 0. A part at x offset 10 that is 20 wide makes the
                        // width at least 30. The byte cast wraps extents above 127.
                        if ((frames[i][j][(k * 4) + 1] + partRects[frames[i][j][k * 4] * 4 + 2]) > frameSteps[i][(j * 4) + 2]) {
                            frameSteps[i][(j * 4) + 2] = (byte) (frames[i][j][(k * 4) + 1] + partRects[frames[i][j][k * 4] * 4 + 2]);
                        }
                        if ((frames[i][j][(k * 4) + 2] + partRects[frames[i][j][k * 4] * 4 + 3]) > frameSteps[i][(j * 4) + 3]) {
                            frameSteps[i][(j * 4) + 3] = (byte) (frames[i][j][(k * 4) + 2] + partRects[frames[i][j][k * 4] * 4 + 3]);
                        }
                    }
                }
                // Turns absolute frame positions into deltas from the previous frame. It runs
                // backwards so each subtraction still reads the previous frame's absolute value:
                // positions 0, 5, 12 become 0, 5, 7.
                for (int j = frameSteps[i].length / 4 - 1; j > 0; j--) {
                    frameSteps[i][j * 4] = (byte) (frameSteps[i][j * 4] - frameSteps[i][(j - 1) * 4]);
                    frameSteps[i][j * 4 + 1] = (byte) (frameSteps[i][j * 4 + 1] - frameSteps[i][(j - 1) * 4 + 1]);
                }
                // The first frame carries no step; with loop set, nextFrame returns the sprite to
                // its saved home instead.
                frameSteps[i][0] = 0;
                frameSteps[i][1] = 0;
            }
        } catch (IOException exception) {
            throw exception;
        }

        System.gc();
    }

    /**
     * Set the sequence and reset the animation.
     * @param seq       sprite sequence index (from 0)
     */
    public final void setSequence(int seq) {
        // An out-of-range seq changes nothing here, and the call below still advances one frame in
        // the old sequence.
        if (seq >= 0 && seq < frames.length) {
            currentSequence = seq;
            // Set to -1 so the nextFrame call below lands on frame 0. The current position becomes
            // the home that looping returns to.
            currentFrame = -1;
            savedX = posX;
            savedY = posY;
        }
        nextFrame();
    }

    /**
     * Show the next frame of the animation.
     */
    public final void nextFrame() {
        currentFrame++;
        currentFrame %= frames[currentSequence].length;
        if (moving) {
            // Positions wrap into 0..175 and 0..207. Adding the span first keeps the sum
            // non-negative for steps down to -176, since Java's % keeps the sign.
            posX = (posX + frameSteps[currentSequence][currentFrame * 4] + 176) % 176;
            posY = (posY + frameSteps[currentSequence][currentFrame * 4 + 1] + 208) % 208;
            // On the wrap to frame 0 a looping sprite snaps back home, so repeated cycles do not
            // drift.
            if (currentFrame == 0 && loop) {
                posX = savedX;
                posY = savedY;
            }
        }
    }

    /**
     * Check if we are in the last frame
     * @return transition to next frame
     */
    public final boolean isLastFrame() {
        if (currentFrame == frames[currentSequence].length - 1) {
            return true;
        }
        return false;
    }

    /**
     * Reset the animation to the first frame.
     */
    public final void resetFrame() {
        // Unlike setSequence, this jumps straight to frame 0 without applying any step.
        currentFrame = 0;
    }

    /**
     * Draw the sprite at the current position.
     * @param g         Graphics object to draw in
     * @param anchor    anchor point for positioning
     */
    public final void draw(Graphics g, int anchor) {
        // Goes through drawClipped, so each part is clipped to its own height rather than to 20
        // pixels.
        drawClipped(g, posX, posY, anchor);
    }

    /**
     * Draw the sprite at the specified position.
     * @param g         Graphics object to draw in
     * @param x         x position in viewport
     * @param y         y position in viewport
     * @param anchor    anchor point for positioning
     */
    public final void drawAt(Graphics g, int x, int y, int anchor) {
        
        /* Adjust position based on anchor */
        if ((anchor & Graphics.BOTTOM) != 0) {
            // Anchors shift by the frame extents built in loadFrames. HCENTER and VCENTER subtract
            // half, so an extent of 30 moves the frame 15.
            y -= frameSteps[currentSequence][currentFrame * 4 + 3];
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= frameSteps[currentSequence][currentFrame * 4 + 2];
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= frameSteps[currentSequence][currentFrame * 4 + 2] / 2;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= frameSteps[currentSequence][currentFrame * 4 + 3] / 2;
        }
        directGraphics = DirectUtils.getDirectGraphics(g);
        
        /* Draw each sprite and handle errors */
        for (int i = 0; i < frames[currentSequence][currentFrame].length / 4; i++) {
            // Errors are swallowed per part, so one bad part does not stop the rest of the frame
            // being drawn.
            try {
                // Unlike drawClipped, the clip height here is fixed at 20 pixels whatever the part
                // height.
                g.setClip(x + frames[currentSequence][currentFrame][i * 4 + 1], y + frames[currentSequence][currentFrame][i * 4 + 2], partRects[frames[currentSequence][currentFrame][i * 4] * 4 + 2], 20);
                // Mode 2 draws mirrored. With FLIP_HORIZONTAL (8192), right-anchoring the texture
                // at offset + source x + width puts the mirrored source rectangle exactly into the
                // clip.
                if (frames[currentSequence][currentFrame][i * 4 + 3] == 2) {
                    directGraphics.drawImage(image, x + frames[currentSequence][currentFrame][i * 4 + 1] + partRects[frames[currentSequence][currentFrame][i * 4] * 4] + partRects[frames[currentSequence][currentFrame][i * 4] * 4 + 2], y + frames[currentSequence][currentFrame][i * 4 + 2] - partRects[frames[currentSequence][currentFrame][i * 4] * 4 + 1], Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    // The whole texture is shifted left and up by the part's source position, so
                    // only that part shows through the clip; anchor 0 means top-left.
                    g.drawImage(image, x + frames[currentSequence][currentFrame][i * 4 + 1] - partRects[frames[currentSequence][currentFrame][i * 4] * 4], y + frames[currentSequence][currentFrame][i * 4 + 2] - partRects[frames[currentSequence][currentFrame][i * 4] * 4 + 1], 0);
                }
            } catch (Exception exception) {
            }
        }

        /* Reset the clipping area to the full screen */
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draw the sprite at the specified position, clipping each part to its full size.
     * @param g         Graphics object to draw in
     * @param x         x position
     * @param y         y position
     * @param anchor    anchor point
     */
    private void drawClipped(Graphics g, int x, int y, int anchor) {
        
        /* Adjust position based on anchor */
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= frameSteps[currentSequence][currentFrame * 4 + 3];
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= frameSteps[currentSequence][currentFrame * 4 + 2];
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= frameSteps[currentSequence][currentFrame * 4 + 2] / 2;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= frameSteps[currentSequence][currentFrame * 4 + 3] / 2;
        }
        directGraphics = DirectUtils.getDirectGraphics(g);
        
        /* Draw each sprite and handle errors */
        for (int i = 0; i < frames[currentSequence][currentFrame].length / 4; i++) {
            try {
                // The clip is the part's full width and height from partRects; placement
                // matches drawAt.
                g.setClip(x + frames[currentSequence][currentFrame][i * 4 + 1], y + frames[currentSequence][currentFrame][i * 4 + 2], partRects[frames[currentSequence][currentFrame][i * 4] * 4 + 2], partRects[frames[currentSequence][currentFrame][i * 4] * 4 + 3]);
                if (frames[currentSequence][currentFrame][i * 4 + 3] == 2) {
                    directGraphics.drawImage(image, x + frames[currentSequence][currentFrame][i * 4 + 1] + partRects[frames[currentSequence][currentFrame][i * 4] * 4] + partRects[frames[currentSequence][currentFrame][i * 4] * 4 + 2], y + frames[currentSequence][currentFrame][i * 4 + 2] - partRects[frames[currentSequence][currentFrame][i * 4] * 4 + 1], Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    g.drawImage(image, x + frames[currentSequence][currentFrame][i * 4 + 1] - partRects[frames[currentSequence][currentFrame][i * 4] * 4], y + frames[currentSequence][currentFrame][i * 4 + 2] - partRects[frames[currentSequence][currentFrame][i * 4] * 4 + 1], 0);
                }
            } catch (Exception exception) {
            }
        }

        /* Reset the clipping area to the full screen */
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
