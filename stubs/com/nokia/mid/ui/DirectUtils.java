// Stand-in for the Nokia UI API's DirectUtils (no registry serves that API): wraps a MIDP 2.0
// Graphics so that drawPixels of ARGB 4444 pixels, with the Nokia flips (0x2000 horizontal,
// 0x4000 vertical, applied first) and counter-clockwise rotations (90, 180, 270), is drawn
// as an RGB image inside the current clip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	private static int[] buffer = new int[0];

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format) {
				int rotation = (manipulation & 0xFFF) % 360;
				int outW = rotation == 90 || rotation == 270 ? height : width;
				int outH = outW == width ? height : width;
				if (buffer.length < width * height) {
					buffer = new int[width * height];
				}
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						int alpha = transparency ? p >> 12 & 15 : 15;
						// format is ignored and pixels are always read as ARGB 4444, unlike
						// Nokia's DirectGraphics, which honours format.
						int argb = (alpha << 24 | (p >> 8 & 15) << 16 | (p >> 4 & 15) << 8 | (p & 15)) * 17;
						int c = (manipulation & 0x2000) != 0 ? width - 1 - col : col;
						int r = (manipulation & 0x4000) != 0 ? height - 1 - row : row;
						int dx = c, dy = r;
						if (rotation == 90) {
							dx = r;
							dy = width - 1 - c;
						} else if (rotation == 180) {
							dx = width - 1 - c;
							dy = height - 1 - r;
						} else if (rotation == 270) {
							dx = height - 1 - r;
							dy = c;
						}
						buffer[dy * outW + dx] = argb;
					}
				}
				// drawImage, unlike MicroEmulator's drawRGB, honours the clip, the translation and the
				// alpha channel.
				g.drawImage(Image.createRGBImage(buffer, outW, outH, true), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
