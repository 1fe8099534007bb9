// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves,
// so that the game builds and runs on MicroEmulator. Only what the game uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    /** Wraps a MIDP Graphics; drawing goes straight through to it. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
