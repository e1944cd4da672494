package game.engine;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite sheet whose pixels are PNG images; pal picks the image variant. Layout after the type
// byte (little-endian): s16 frameCount, per frame {s16 x, s16 y, u8 w, u8 h}, s8 imageCount,
// per image {i32 length, PNG bytes}.

final class PackedSpriteSheet extends SpriteSheet {
    // MIDP transform for (mirror << 2 | clockwise quarter turns)
    private static final int[] TRANSFORMS = {0, 5, 3, 6, 2, 7, 1, 4};

    private Image[] images;

    private PackedSpriteSheet() {
    }

    // Same frame bits as PixelSpriteSheet: the low 12 bits select the frame, bits 12..13 rotate
    // it counter-clockwise and bits 31/30 (toggled by bits 15/14) mirror it.
    public void paintFrame(Graphics g, int screenX, int screenY, int frame, int pal, int flags) {
        try {
            int idx = frame & 4095;
            // >>> is used so the sign bit yields 1 rather than -1.
            int h = (frame >>> 31) ^ (frame >> 15 & 1);
            int v = (frame >> 30 & 1) ^ (frame >> 14 & 1);
            int quarter = frame >> 12 & 3;
            // A vertical mirror is expressed as a horizontal mirror plus a half turn, and
            // counter-clockwise quarters become clockwise ones. Example: quarter 1 with no mirror
            // gives index 3, transform 6, a 270 degree clockwise turn.
            int t = TRANSFORMS[((h ^ v) << 2) | ((v << 1) + 4 - quarter) & 3];
            // Odd quarter turns swap width and height for anchoring. drawRegion still receives the
            // unrotated source size.
            int w = (quarter & 1) == 0 ? widths[idx] : heights[idx];
            int ht = (quarter & 1) == 0 ? heights[idx] : widths[idx];
            // Mirrored frames are anchored at their opposite edge.
            if ((frame & 0x80000000) != 0) {
                screenX -= w;
            }
            if ((frame & 0x40000000) != 0) {
                screenY -= ht;
            }
            // A pal at or past the image count falls back to image 0. A negative pal throws and is
            // caught below, so nothing is drawn.
            Image img = images[pal < images.length ? pal : 0];
            g.drawRegion(img, xs[idx], ys[idx], widths[idx], heights[idx], t, screenX, screenY,
                    Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            System.out.println("Exception: draw packed spt err: " + e);
        }
    }

    public void release() {
        xs = null;
        ys = null;
        widths = null;
        heights = null;
        images = null;
    }

    /**
     * Returns null on any read error.
     */
    public static SpriteSheet load(InputStream is, int fid) {
        PackedSpriteSheet sheet = new PackedSpriteSheet();
        try {
            sheet.frameCount = GameUtils.readShort(is);
            sheet.xs = new short[sheet.frameCount];
            sheet.ys = new short[sheet.frameCount];
            sheet.widths = new short[sheet.frameCount];
            sheet.heights = new short[sheet.frameCount];
            for (int i = 0; i < sheet.frameCount; i++) {
                sheet.xs[i] = GameUtils.readShort(is);
                sheet.ys[i] = GameUtils.readShort(is);
                sheet.widths[i] = (short) (GameUtils.readByte(is) & 0xFF);
                sheet.heights[i] = (short) (GameUtils.readByte(is) & 0xFF);
            }
            // A count of 0 makes images[0] throw. A count above 127 reads as negative and throws.
            // In both cases load returns null.
            sheet.paletteCount = GameUtils.readByte(is);
            sheet.images = new Image[sheet.paletteCount];
            DataInputStream data = new DataInputStream(is);
            byte[] len = new byte[4];
            for (int i = 0; i < sheet.paletteCount; i++) {
                data.readFully(len);
                // Each PNG is preceded by its length as a 32-bit little-endian value.
                byte[] png = new byte[GameUtils.readLittleEndian(len, 0, 4)];
                data.readFully(png);
                sheet.images[i] = Image.createImage(png, 0, png.length);
            }
            is.close();
            sheet.width = sheet.images[0].getWidth();
            sheet.height = sheet.images[0].getHeight();
            // Clamp each frame to the image, as PixelSpriteSheet does.
            for (int i = 0; i < sheet.frameCount; i++) {
                // Example: image width 100, x 90, w 16 clamps the width to 10.
                if (sheet.xs[i] + sheet.widths[i] > sheet.width) {
                    sheet.widths[i] = (short) (sheet.width - sheet.xs[i]);
                }
                if (sheet.ys[i] + sheet.heights[i] > sheet.height) {
                    sheet.heights[i] = (short) (sheet.height - sheet.ys[i]);
                }
            }
            return sheet;
        } catch (Exception e) {
            System.out.println("Exception: load packed spt error: id = " + fid + " " + e);
            return null;
        }
    }
}
