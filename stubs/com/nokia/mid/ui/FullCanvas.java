// Stand-in for the Nokia UI API's FullCanvas, a phone maker's device API that no registry serves:
// a Canvas that puts itself in full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
