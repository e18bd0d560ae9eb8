/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
 * a MIDP Canvas that takes the whole screen, soft keys included.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
