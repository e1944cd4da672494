package game.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// Sprite sheet with a 4-bit pixel map (2 pixels per byte). Each frame names
// a group of 16 colors; there are several palette tables holding those
// groups, and draw selects the table.

public final class PixelSpriteSheet extends SpriteSheet {
    // Palette tables (ARGB 4444), each holding 16 colors per color group
    private short[][] paletteTable;

    // Color group of each frame
    private byte[] paletteIndex;

    // Packed pixel map: 2 pixels per byte (hi nibble = left, lo nibble = right)
    private byte[] pixelData;

    // Scratch buffer the frame's pixels are expanded into before drawing.
    private static short[] drawBuffer = new short[6400];

    /**
     * Instances come only from load().
     */
    private PixelSpriteSheet() {
    }

    // Draws one frame with the DirectGraphics API. The low 12 bits of frame
    // select the frame, bits 12..13 rotate it and bits 31/30 (toggled by
    // bits 15/14) mirror it.
    public void paintFrame(Graphics g, int screenX, int screenY, int frame, int pal, int flags) {
        try {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            int transform = 0;
            // horizontal flip when exactly one of bit 31 and bit 15 is set
            if (((frame >> 31 & 1) ^ (frame >> 15 & 1)) != 0) {
                // 0x2000 and 0x4000 are DirectGraphics.FLIP_HORIZONTAL and FLIP_VERTICAL.
                transform |= 0x2000;
            }
            // vertical flip when exactly one of bit 30 and bit 14 is set
            if (((frame >> 30 & 1) ^ (frame >> 14 & 1)) != 0) {
                transform |= 0x4000;
            }

            int fr = frame;
            // Only the low 12 bits index the frame tables, so at most 4096 frames are addressable.
            frame &= 4095; // low 12 bits = frame index
            int j = 0;
            int i;
            int offset = paletteIndex[frame] << 4;                // first color of this frame's group
            int newX = xs[frame] % 2 == 1 ? 1 : 0;                // frame starts in the low nibble of a byte
            int cx = (widths[frame] - xs[frame] % 2) % 2 == 1 ? 1 : 0;    // frame ends in the high nibble of a byte
            int frameW = widths[frame] / 2;                       // whole bytes per row
            int frameH = xs[frame] / 2;                           // byte offset of the frame within a row
            // A frame that starts mid-byte but ends on a byte boundary needs one byte more than
            // width/2. Example: xs 5 and width 5 give the low nibble of byte 2, then bytes 3 and 4
            // whole, so frameW is 3.
            if (newX != 0 && cx == 0) {
                frameW++;
            }
            // Rows are packed into drawBuffer with no padding, so the scan length equals the frame
            // width, and width * height must stay within 6400 pixels.
            for (i = ys[frame]; i < ys[frame] + heights[frame]; i++) { // rows of this frame in the pixel map
                int k;
                if (newX != 0) {
                    // first pixel = low nibble
                    drawBuffer[j] = paletteTable[pal][offset + (pixelData[i * width + frameH] & 0xF)];
                    j++;
                    k = 1;
                } else {
                    k = 0;
                }
                for (; k < frameW; k++) { // two pixels per byte
                    byte n2 = pixelData[i * width + k + frameH];
                    drawBuffer[j] = paletteTable[pal][offset + (n2 >> 4 & 0xF)];
                    j++;
                    drawBuffer[j] = paletteTable[pal][offset + (n2 & 0xF)];
                    j++;
                }
                if (cx != 0) { // last pixel = high nibble
                    drawBuffer[j] = paletteTable[pal][offset + (pixelData[i * width + k + frameH] >> 4 & 0xF)];
                    j++;
                }
            }
            // From here on, the local width shadows the field; it holds the drawn width after
            // rotation.
            int width = widths[frame];
            int height = heights[frame];
            // Rotation; 90 and 270 degrees swap width and height.
            switch (fr & 0x3000) {
                case 0x1000:
                    transform |= 90;
                    width = heights[frame];
                    height = widths[frame];
                    break;
                case 0x2000:
                    transform |= 180;
                    break;
                case 0x3000:
                    transform |= 270;
                    width = heights[frame];
                    height = widths[frame];
                    break;
                default:
                    break;
            }
            // Mirrored frames are anchored at their opposite edge.
            if ((fr & 0x80000000) != 0) {
                screenX -= width;
            }
            if ((fr & 0x40000000) != 0) {
                screenY -= height;
            }
            g.setClip(screenX, screenY, width, height);
            // true makes drawPixels use the alpha channel; 4444 is
            // DirectGraphics.TYPE_USHORT_4444_ARGB, matching the palette entries.
            directGraphics.drawPixels(drawBuffer, true, 0, widths[frame],
                    screenX, screenY, widths[frame], heights[frame],
                    transform, 4444);
        } catch (Exception e) {
            // Any failure, such as a bad frame or palette index, is printed and the frame is
            // skipped.
            System.out.println("Exception: draw Pixels Spt Err: " + e);
        }
    }

    /**
     * After release the sheet cannot be drawn; paintFrame would fail inside its try block and only
     * print.
     */
    public void release() {
        // Clear x, y, width, and height per frame.
        xs = null;
        ys = null;
        widths = null;
        heights = null;
        // Clear the color group per frame.
        paletteIndex = null;
        pixelData = null;
        for (int i = 0; i < paletteCount; i++) {
            paletteTable[i] = null;
        }
        paletteTable = null;
    }

    /**
     * Returns null on any read error.
     */
    public static SpriteSheet load(InputStream is, int fid) {
        PixelSpriteSheet new_table = new PixelSpriteSheet();
        try {
            // 1. Frame Table section
            new_table.frameCount = GameUtils.readShort(is);
            new_table.xs = new short[new_table.frameCount];
            new_table.ys = new short[new_table.frameCount];
            new_table.widths = new short[new_table.frameCount];
            new_table.heights = new short[new_table.frameCount];
            new_table.paletteIndex = new byte[new_table.frameCount];
            for (int i = 0; i < new_table.frameCount; i++) {
                new_table.paletteIndex[i] = GameUtils.readByte(is);
                new_table.xs[i] = GameUtils.readShort(is);
                new_table.ys[i] = GameUtils.readShort(is);
                // Widths and heights are unsigned bytes in the range 0..255. Example: a read of -1
                // becomes 255.
                new_table.widths[i] = GameUtils.readByte(is);
                if (new_table.widths[i] < 0) {
                    new_table.widths[i] += 256;
                }
                new_table.heights[i] = GameUtils.readByte(is);
                if (new_table.heights[i] < 0) {
                    new_table.heights[i] += 256;
                }
            }

            // 2. Palette Table section
            new_table.paletteCount = GameUtils.readByte(is);
            int numPalettes = GameUtils.readByte(is);     // 16-color groups per palette table
            // Example: 2 groups give 32 colors per table.
            new_table.paletteTable = new short[new_table.paletteCount][numPalettes << 4];
            for (int r = 0; r < new_table.paletteCount; r++) {
                for (int c = 0; c < (numPalettes << 4); c++) {
                    new_table.paletteTable[r][c] = GameUtils.readShort(is);
                }
            }

            // 3. Pixel Map section. Clamp each frame's width and height to the map.
            new_table.width = GameUtils.readShort(is);
            new_table.height = GameUtils.readShort(is);
            for (int i = 0; i < new_table.frameCount; i++) {
                int frameRight = new_table.xs[i] + new_table.widths[i];
                int frameBottom = new_table.ys[i] + new_table.heights[i];
                // Example: map width 64, xs 60 and width 8 clamp the width to 4.
                if (frameRight > new_table.width) {
                    new_table.widths[i] = (short) (new_table.width - new_table.xs[i]);
                }
                if (frameBottom > new_table.height) {
                    new_table.heights[i] = (short) (new_table.height - new_table.ys[i]);
                }
            }
            // Clamping above needs the pixel width, so it must run before this halving.
            new_table.width /= 2; // bytes per row
            new_table.pixelData = new byte[new_table.width * new_table.height];
            new DataInputStream(is).readFully(new_table.pixelData);
            is.close();

            return new_table;
        } catch (Exception e) {
            System.out.println("Exception: load pixels spt error: id = " + fid + " " + e);
            return null;
        }
    }
}
