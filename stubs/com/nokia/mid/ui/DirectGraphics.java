// Stand-in for the Nokia UI API's DirectGraphics (no registry serves that API): only the call
// the game makes, drawPixels of 16-bit pixels; DirectUtils gives a working one on plain MIDP 2.0.
package com.nokia.mid.ui;

public interface DirectGraphics {
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
