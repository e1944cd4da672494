// Stand-in for the Nokia UI API's FullCanvas (no registry serves that API): a plain MIDP 2.0
// canvas that takes the whole screen, so the soft keys reach keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand is not overridden to throw.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
