// Stand-in for Nokia's device API class com.nokia.mid.ui.FullCanvas, which no package registry serves:
// a plain MIDP Canvas that switches to full screen, so the game runs on any MIDP 2.0 phone or emulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
