// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves,
// so that the game builds and runs on MicroEmulator. Only what the game uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that covers the whole screen: no title, ticker or soft-key labels. */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
