// Stand-in for Nokia's FullCanvas (no registry serves Nokia's UI API):
// a Canvas that takes the whole screen, so the soft keys reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
