package game.engine;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The frame bits of the two sheet kinds: flips (31/15, 30/14), counter-clockwise turns (0x1000..0x3000), the
 * anchor at the opposite edge of a mirrored frame, the palette choice and frames starting or ending mid-byte. */
public class SpriteSheetTest {
	// an 8x2 pixel map whose 16 pixels all differ; frame 0 = (0,0) 3x2, frame 1 = (3,0) 3x2
	static final int[][] FRAMES = {{0, 0, 3, 2}, {3, 0, 3, 2}};

	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	static int rgb(int pal, int i) { // 24-bit colour of map pixel i in palette pal
		int r = pal == 0 ? i : 15 - i, g = pal == 0 ? 15 - i : (i * 5) % 16, b = (i * 7 + pal * 3) % 16;
		// Each channel is 0..15 and times 17 gives 0..255 with no carry (15 * 17 = 255), so
		// colours survive the 4-bit encoding exactly.
		return (r << 16 | g << 8 | b) * 17;
	}

	@Test
	public void framesMirrorTurnAndAnchorAlikeInBothSheetKinds() throws Exception {
		Emu.start();
		ByteArrayOutputStream px = new ByteArrayOutputStream(), pk = new ByteArrayOutputStream();
		le(px, 2, 2);
		le(pk, 2, 2);
		for (int[] f : FRAMES) {
			// Pixel-sheet frame records carry one extra leading byte; packed ones do not.
			px.write(0);
			le(px, f[0], 2); le(px, f[1], 2); le(pk, f[0], 2); le(pk, f[1], 2);
			px.write(f[2]); px.write(f[3]); pk.write(f[2]); pk.write(f[3]);
		}
		px.write(2); px.write(1); // two palette tables of one colour group
		pk.write(2);              // two PNG variants
		for (int pal = 0; pal < 2; pal++) {
			BufferedImage bi = new BufferedImage(8, 2, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 16; i++) {
				int c = rgb(pal, i);
				// Opaque 4444 colour: c >> 20 & 15 is the red nibble, so red 0xEE (14 * 17) gives
				// 14.
				le(px, 0xF000 | (c >> 20 & 15) << 8 | (c >> 12 & 15) << 4 | (c >> 4 & 15), 2);
				bi.setRGB(i % 8, i / 8, c);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(bi, "png", png);
			// Each PNG is preceded by its length as four little-endian bytes.
			le(pk, png.size(), 4);
			pk.write(png.toByteArray());
		}
		le(px, 8, 2); le(px, 2, 2);
		for (int i = 0; i < 16; i += 2) {
			// Two 4-bit indices per byte, high nibble first. Pixel i holds index i, so frame 1 at
			// x = 3 starts in the low nibble of byte 1.
			px.write(i << 4 | (i + 1));
		}
		SpriteSheet pixel = PixelSpriteSheet.load(new ByteArrayInputStream(px.toByteArray()), 0);
		SpriteSheet packed = PackedSpriteSheet.load(new ByteArrayInputStream(pk.toByteArray()), 0);
		for (int fr = 0; fr < 2; fr++) {
			for (int bits = 0; bits < 64; bits++) {
				// The bits map 0→31, 1→15, 2→30, 3→14 and 4..5→12..13, so the 64 values cover
				// every flip pair with all four turns.
				int flags = fr | (bits & 1) << 31 | (bits & 2) << 14 | (bits & 4) << 28 | (bits & 8) << 11 | (bits >> 4) << 12;
				int pal = bits % 3 == 0 ? 1 : 0;
				int[] want = expected(fr, flags, pal);
				String what = "frame " + fr + " flags " + Integer.toHexString(flags) + " pal " + pal;
				assertArrayEquals("pixel sheet, " + what, want, draw(pixel, flags, pal));
				assertArrayEquals("packed sheet, " + what, want, draw(packed, flags, pal));
			}
		}
	}

	static int[] draw(SpriteSheet sheet, int flags, int pal) {
		Image img = Image.createImage(24, 24);
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 24, 24);
		// Anchored at the middle of a white 24x24 image, so frames shifted left or up stay inside
		// it.
		sheet.paintFrame(g, 12, 12, flags, pal, 0);
		int[] out = new int[24 * 24];
		img.getRGB(out, 0, 24, 0, 0, 24, 24);
		for (int i = 0; i < out.length; i++) {
			// getRGB returns alpha too; only RGB is compared.
			out[i] &= 0xFFFFFF;
		}
		return out;
	}

	/** Flips first (bit 31 xor 15, bit 30 xor 14), then q quarter turns counter-clockwise; bit 31 / 30 alone move
	 * the drawn frame left / up by its drawn width / height. */
	static int[] expected(int fr, int flags, int pal) {
		int[] f = FRAMES[fr];
		int w = f[2], h = f[3], q = flags >> 12 & 3;
		// Bit 31 and bit 15 cancel each other, as do bits 30 and 14.
		boolean hf = ((flags >>> 31) ^ (flags >> 15 & 1)) != 0, vf = ((flags >> 30 & 1) ^ (flags >> 14 & 1)) != 0;
		int dw = q % 2 == 0 ? w : h, dh = q % 2 == 0 ? h : w;
		// A 3x2 frame turned once draws 2 wide, so bit 31 gives x0 = 10.
		int x0 = 12 - (flags < 0 ? dw : 0), y0 = 12 - ((flags & 0x40000000) != 0 ? dh : 0);
		int[] out = new int[24 * 24];
		java.util.Arrays.fill(out, 0xFFFFFF);
		for (int r = 0; r < h; r++) {
			for (int c = 0; c < w; c++) {
				int x = hf ? w - 1 - c : c, y = vf ? h - 1 - r : r, cw = w, ch = h;
				for (int i = 0; i < q; i++) { // one turn counter-clockwise: (x, y) -> (y, width - 1 - x)
					int t = x;
					x = y;
					y = cw - 1 - t;
					t = cw;
					cw = ch;
					ch = t;
				}
				// Frame 1 at r = 1, c = 0 reads map pixel (0 + 1) * 8 + 3 + 0 = 11.
				out[(y0 + y) * 24 + x0 + x] = rgb(pal, (f[1] + r) * 8 + f[0] + c);
			}
		}
		return out;
	}

	static void le(ByteArrayOutputStream o, int v, int n) {
		for (int i = 0; i < n; i++) {
			o.write(v >> (8 * i));
		}
	}
}
