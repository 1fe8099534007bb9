// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves,
// so that the game builds and runs on MicroEmulator. Only what the game uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image drawing with a flip or a rotation, done with MIDP 2's Graphics.drawRegion.
 * Nokia turns counter-clockwise, MIDP's Sprite.TRANS_ROT* clockwise, so ROTATE_90 is
 * TRANS_ROT270 and ROTATE_270 is TRANS_ROT90. As with drawRegion, the anchor applies to
 * the image after it is turned.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 0:
                transform = Sprite.TRANS_NONE;
                break;
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case ROTATE_90:
                transform = Sprite.TRANS_ROT270;
                break;
            case ROTATE_270:
                transform = Sprite.TRANS_ROT90;
                break;
            default:
                throw new IllegalArgumentException("manipulation not supported: " + manipulation);
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
