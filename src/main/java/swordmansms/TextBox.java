package swordmansms;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box that wraps its text to its width, character by character, shows the lines that fit
 * its height and scrolls one line with up (key bit 4) or down (key bit 8).
 */
public class TextBox {
	private int x;
	private int y;
	private int height;
	private Font font;
	private final Vector lines = new Vector();
	private int topLine;

	public void setup(int x, int y, int w, int h, String text, Font font) {
		this.x = x;
		this.y = y;
		this.height = h;
		this.font = font;
		this.topLine = 0;
		lines.removeAllElements();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			// Breaks before character i once the line up to and including i is wider than w.
			// Because of i > start, every line holds at least one character, so a character wider
			// than w gets a line of its own.
			if (i > start && font.substringWidth(text, start, i + 1 - start) > w) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
	}

	public void paint(Graphics g, int keyState, int color) {
		// Shows at least one row, even when the height is less than one font line.
		int rows = Math.max(1, height / font.getHeight());
		// Scrolls at most one line per paint, and only when keyState is exactly 4 or 8. A combined
		// key state does not scroll.
		if (keyState == 4 && topLine > 0) {
			topLine--;
		} else if (keyState == 8 && topLine + rows < lines.size()) {
			topLine++;
		}
		g.setFont(font);
		g.setColor(color);
		for (int i = 0; i < rows && topLine + i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(topLine + i), x, y + i * font.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
	}
}
