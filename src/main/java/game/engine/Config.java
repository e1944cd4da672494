package game.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The level's tile map, and the view constants of the 176x208 full-screen canvas.
 * A layout is chunk id of /res/m.bin (little-endian): s16 cols, s16 rows, u8 tileW, u8 tileH,
 * cols*rows u8 tile frames (0 = nothing drawn, n = frame n-1 of the tile sheet), then cols*rows
 * u8 collision codes.
 */
public final class Config {
    // Top offset of the playfield; 0 for a full 176x208 view.
    public static int barHeight = 0;
    /**
     * offsetY shifts the drawn tile rows down; paintLayer subtracts it when picking rows and adds
     * it back when drawing.
     */
    public static int topMargin = 0;
    public static int offsetY = 0;
    public static boolean offsetDisabled = false;

    public int tileWidth;
    public int tileHeight;
    public int tileSize;

    private int viewW;
    private int viewH;
    private int left;
    private int top;
    private int cols;
    private int rows;
    private int sheetId;
    private SpriteSheet sheet;
    private byte[] tiles;     // tile frames of the first layer
    private byte[] overTiles; // tile frames of the second layer, drawn on top; null with one layer
    private byte[] codes;     // collision codes, from the first layer

    public Config(int viewW, int viewH) {
        this.viewW = viewW;
        this.viewH = viewH;
    }

    // height is the screen height; sheetId is the t.bin id of the tile sheet.
    public void configure(int height, int sheetId) {
        this.viewH = height;
        this.sheetId = sheetId;
        // Lock 2 keeps the tile sheet through releaseUnlocked until dispose, or unlockAll, sets it
        // to 0.
        this.sheet = SpriteSheet.load(sheetId, 2);
    }

    // The second layer must have the first one's size; its collision codes are not used.
    public void loadLayout(int first, int second, int layerCount) throws IOException {
        InputStream in = GameUtils.openResourceStream("/res/m.bin", first);
        this.cols = GameUtils.readShort(in);
        this.rows = GameUtils.readShort(in);
        this.tileWidth = GameUtils.readByte(in) & 0xFF;
        this.tileHeight = GameUtils.readByte(in) & 0xFF;
        // tileSize follows tileWidth only; tileHeight may differ.
        this.tileSize = this.tileWidth;
        this.tiles = new byte[this.cols * this.rows];
        this.codes = new byte[this.cols * this.rows];
        DataInputStream data = new DataInputStream(in);
        // Frames and codes are cols*rows bytes each; readFully throws an IOException if the chunk
        // is shorter.
        data.readFully(this.tiles);
        data.readFully(this.codes);
        in.close();
        if (layerCount == 2) {
            in = GameUtils.openResourceStream("/res/m.bin", second);
            data = new DataInputStream(in);
            // Skips this chunk's own s16 cols, s16 rows, u8 tileW and u8 tileH; its size is not
            // checked against the first layer.
            data.skipBytes(6);
            this.overTiles = new byte[this.cols * this.rows];
            data.readFully(this.overTiles);
            in.close();
        }
    }

    public int getWidth() {
        return this.cols * this.tileWidth;
    }

    public int getHeight() {
        return this.rows * this.tileHeight;
    }

    // Collision code at a pixel position; 0 outside the map.
    public int getTile(int px, int py) {
        // The negative checks are needed because integer division rounds toward zero, so px -5
        // would otherwise land in column 0.
        if (px < 0 || py < 0 || px >= getWidth() || py >= getHeight()) {
            return 0;
        }
        // Example: tileWidth 16, tileHeight 16, cols 11, px 40, py 20 gives row 1, column 2, index
        // 13.
        return this.codes[py / this.tileHeight * this.cols + px / this.tileWidth] & 0xFF;
    }

    public void setView(int left, int top) {
        this.left = left;
        this.top = top;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, this.viewW, this.viewH);
        GameUtils.fillColorRect(g, 0, 0, this.viewW, this.viewH, 0);
        paintLayer(g, this.tiles);
        if (this.overTiles != null) {
            paintLayer(g, this.overTiles);
        }
        // Sheets clip to each frame they draw, so the full view is restored.
        g.setClip(0, 0, this.viewW, this.viewH);
    }

    private void paintLayer(Graphics g, byte[] layer) {
        // Only visible tiles are drawn; the +1 covers a partly visible tile at the right or bottom
        // edge. Example: left 40, viewW 176, tileWidth 16 gives c0 2 and c1 14, capped at cols.
        int c0 = Math.max(this.left / this.tileWidth, 0);
        int r0 = Math.max((this.top - offsetY) / this.tileHeight, 0);
        int c1 = Math.min((this.left + this.viewW) / this.tileWidth + 1, this.cols);
        int r1 = Math.min((this.top - offsetY + this.viewH) / this.tileHeight + 1, this.rows);
        for (int r = r0; r < r1; r++) {
            for (int c = c0; c < c1; c++) {
                // Masked because bytes are signed, so frames 128 to 255 still work.
                int f = layer[r * this.cols + c] & 0xFF;
                if (f != 0) {
                    this.sheet.paint(g, c * this.tileWidth - this.left, r * this.tileHeight - this.top + offsetY, f - 1);
                }
            }
        }
    }

    // paint draws the tiles directly, so there is no cached view to rebuild.
    public void refresh() {
    }

    public void dispose() {
        this.tiles = null;
        this.overTiles = null;
        this.codes = null;
        this.sheet = null;
        // Lock 0 lets releaseUnlocked drop the tile sheet; a permanent lock 1 is kept by setLock.
        SpriteSheet.setLock(this.sheetId, 0);
    }
}
