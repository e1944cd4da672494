package game.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Utility class that provides helper methods for random number generation,
 * binary I/O, resource loading, text rendering, sound playback, and
 * save-data persistence through the J2ME RecordStore API.
 *
 * All methods are static.
 */
public final class GameUtils
{
    /** Shared pseudo-random number generator, seeded at class-load time. */
    private static Random random;

    /** Temporary byte buffer for reading a single byte from a stream. */
    private static byte[] byteBuf;

    /** Temporary byte buffer for reading two bytes (a short) from a stream. */
    private static byte[] shortBuf;

    /** Temporary byte buffer for reading four bytes (an int) from a stream. */
    private static byte[] intBuf;

    /** Line count of the last loaded text page (header bytes 0-1). */
    static int textLineCount;

    /** Lines shown at once, header byte 2 of the last loaded text page. */
    static int textLinesPerPage;

    /** Text x, header byte 3 of the last loaded text page. */
    static int textX;

    /** Text y, header byte 4 of the last loaded text page. */
    static int textY;

    /** Line height, header byte 5 of the last loaded text page. */
    static int textLineHeight;

    /**
     * The three scratch buffers are shared by every stream read in this class, so readByte,
     * readShort and the resource-table readers must not run concurrently.
     */
    static
    {
        byteBuf = new byte[1];
        shortBuf = new byte[2];
        intBuf = new byte[4];
        GameUtils.random = new Random();
        // Seeding from the clock gives a different sequence on each run.
        GameUtils.random.setSeed(System.currentTimeMillis());
        GameUtils.soundCount = 0;
        // -1 marks that no clip has been started yet; isSoundPlaying tests for it before indexing
        // sounds.
        GameUtils.currentSound = -1;
    }

    /**
     * Generate a random non-negative integer in the range [0, max).
     *
     * @param max upper bound (exclusive)
     * @return random integer
     */
    public static int randomInt(int max)
    {
        // max must be positive; 0 throws ArithmeticException. Negative draws are mirrored before
        // the modulo, so -17 with max 5 gives 17 % 5 = 2. The minimum int stays negative when
        // mirrored, so the remainder is mirrored as well.
        int val = GameUtils.random.nextInt();
        if (val < 0)
        {
            val = -val;
        }
        return Math.abs(val % max);
    }

    /**
     * Read a single byte from the stream.
     *
     * @param stream input stream
     * @return the byte value
     * @throws IOException on I/O error
     */
    public static byte readByte(final InputStream stream) throws IOException
    {
        // The byte comes back signed, in -128..127; mask with 0xFF for an unsigned value.
        stream.read(GameUtils.byteBuf);
        return GameUtils.byteBuf[0];
    }

    /**
     * Read a 16-bit little-endian short from the stream.
     *
     * @param stream input stream
     * @return the short value
     * @throws IOException on I/O error
     */
    public static short readShort(final InputStream stream) throws IOException
    {
        // One byte at a time, as a read of both may return only the first.
        GameUtils.shortBuf[0] = (byte)stream.read();
        GameUtils.shortBuf[1] = (byte)stream.read();
        // The high byte keeps its sign and the low byte is masked, so {0x34, 0x12} gives 0x1234 =
        // 4660 and {0xFF, 0xFF} gives -1.
        return (short)(GameUtils.shortBuf[1] << 8 | (GameUtils.shortBuf[0] & 0xFF));
    }

    /**
     * Convert a byte array region from little-endian order to a signed int.
     *
     * @param src    source byte array
     * @param start  offset into the array
     * @param length number of bytes to combine
     * @return the combined value
     */
    public static int readLittleEndian(final byte[] src, final int start, final int length)
    {
        // Bytes are combined from the last (most significant) down to the first.
        int result = 0;
        for (int i = length - 1; i >= 0; --i)
        {
            result <<= 8;
            // Only the most significant byte is left unmasked, so its sign spreads into the
            // result. {0x10, 0x80} with length 2 gives -128 * 256 + 16 = -32752, and a single byte
            // 0xC8 gives -56. Length 4 yields a full int and length 0 yields 0.
            if (i == length - 1)
            {
                result |= src[i + start];
            }
            else
            {
                result |= (src[i + start] & 0xFF);
            }
        }
        return result;
    }

    /**
     * Load an image from the packed resource file.
     *
     * @param path resource file path
     * @param idx  image index within the pack
     * @return the loaded image
     */
    public static Image loadImage(final String path, final int idx)
    {
        // Every image load reopens the pack and walks its offset table.
        final byte[] data = readResourceBytes(path, idx);
        final Image img = Image.createImage(data, 0, data.length);
        // The raw bytes are no longer referenced once decoded. System.gc() asks the VM to reclaim
        // them before the next allocation.
        System.gc();
        return img;
    }

    /**
     * Load a map string from the packed resource file.
     * The first 8 bytes form a header whose fields are stored in the static
     * map fields; bytes 6-7 give the byte length of the text that follows,
     * stored as 16-bit little-endian characters.
     *
     * @param path  resource file path
     * @param idx   map index within the pack
     * @return the decoded text, or null on failure
     */
    public static String loadText(final String path, final int idx)
    {
        String mapStr = null;
        final byte[] data = readResourceBytes(path, idx);
        // When the chunk cannot be read, the header fields keep the values from the previous map.
        if (data != null)
        {
            GameUtils.textLineCount = readLittleEndian(data, 0, 2);
            // One-byte fields are sign-extended, so a stored 0xFF reads back as -1.
            GameUtils.textLinesPerPage = readLittleEndian(data, 2, 1);
            GameUtils.textX = readLittleEndian(data, 3, 1);
            GameUtils.textY = readLittleEndian(data, 4, 1);
            GameUtils.textLineHeight = readLittleEndian(data, 5, 1);
            // Bytes 6-7 hold a byte count at two bytes per character. A count of 10 gives 5
            // characters, read from bytes 8-17. An odd count drops the last byte.
            final int charCount = readLittleEndian(data, 6, 2) / 2;
            final char[] chars = new char[charCount];
            for (int i = 0; i < charCount; ++i)
            {
                // The cast to char keeps only the low 16 bits, which discards the sign extension
                // from readLittleEndian.
                chars[i] = (char)readLittleEndian(data, 8 + i * 2, 2);
            }
            mapStr = new String(chars);
            System.gc();
        }
        return mapStr;
    }

    /**
     * Open a resource stream positioned at the start of data chunk {@code idx} in
     * the packed resource file.
     *
     * @param path resource file path
     * @param idx  chunk index
     * @return an InputStream ready to read from that chunk, or null on failure
     */
    static DataInputStream openResourceStream(final String path, final int idx)
    {
        int startOffset = 0;
        try
        {
            // path.getClass() is String.class, whose resources resolve relative to java/lang
            // unless the name starts with '/'. For that reason callers pass names like
            // /res/sound.bin. A missing resource gives a null stream, and the exception that
            // follows makes this method return null.
            final DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            stream.readFully(GameUtils.intBuf);
            // Pack layout: a 4-byte little-endian count, then count 4-byte offsets, then the chunk
            // data.
            final int count = readLittleEndian(GameUtils.intBuf, 0, 4);
            // The whole table is read even after idx is found, so the stream ends up just past the
            // table.
            for (int i = 0; i < count; ++i)
            {
                stream.readFully(GameUtils.intBuf);
                if (i == idx)
                {
                    startOffset = readLittleEndian(GameUtils.intBuf, 0, 4);
                }
            }
            // Offsets are therefore relative to the first byte after the table. An idx outside
            // 0..count-1 leaves the offset at 0, so the stream is positioned at that first byte.
            stream.skipBytes(startOffset);
            // The caller owns the returned stream.
            return stream;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Read the raw bytes of data chunk {@code idx} from the packed resource file.
     *
     * @param path resource file path
     * @param idx  chunk index
     * @return byte array for the requested chunk, or null on failure
     */
    static byte[] readResourceBytes(final String path, final int idx)
    {
        int startOffset = 0;
        int endOffset = 0;
        int chunkSize = 0;
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            stream.readFully(GameUtils.intBuf);
            final int count = readLittleEndian(GameUtils.intBuf, 0, 4);
            // Entries are visited in ascending order, so startOffset is already set when the idx +
            // 1 entry computes the size. Offsets 0, 120, 300 give chunk 1 a size of 180 bytes,
            // starting 120 bytes past the table.
            for (int i = 0; i < count; ++i)
            {
                stream.readFully(GameUtils.intBuf);
                if (i == idx)
                {
                    startOffset = readLittleEndian(GameUtils.intBuf, 0, 4);
                }
                else if (i == idx + 1)
                {
                    endOffset = readLittleEndian(GameUtils.intBuf, 0, 4);
                    chunkSize = endOffset - startOffset;
                }
            }
            stream.skipBytes(startOffset);
            // When the table has no idx + 1 entry, as for its last entry, chunkSize stays 0 and an
            // empty array is returned.
            final byte[] data = new byte[chunkSize];
            stream.readFully(data);
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Render a multi-line string starting at a given line.
     *
     * @param g          graphics context
     * @param text       the full text, with "\r\n" as line separators
     * @param startLine  first line to render (0-based)
     * @param maxLines   maximum number of lines to render
     * @param x          left edge
     * @param y          top edge
     * @param lineHeight vertical pixels per line
     * @param anchor     drawing anchor flags
     * @return true if end-of-text was reached
     */
    public static boolean drawWrappedLines(final Graphics g, final String text, final int startLine, int maxLines, final int x, int y, final int lineHeight, final int anchor)
    {
        // Lines are separated by "\r\n". Lines before startLine are scanned but not drawn.
        int lineIndex = 0;
        int lineCount = startLine;
        int eol = 0;
        do
        {
            eol = text.indexOf('\r', lineIndex);
            // The body runs before the loop test, so with startLine 0 the first line is drawn even
            // when maxLines is 0 or less.
            if (--lineCount < 0)
            {
                --maxLines;
                if (eol == -1)
                {
                    g.drawString(text.substring(lineIndex), x, y, anchor);
                }
                else
                {
                    g.drawString(text.substring(lineIndex, eol), x, y, anchor);
                }
                y += lineHeight;
            }
            // +2 steps over both '\r' and '\n'. When eol is -1 the loop ends right after this.
            lineIndex = eol + 2;
        }
        while (eol >= 0 && maxLines > 0);
        // true means the final line was reached, whether it was drawn or skipped.
        return eol < 0;
    }

    /**
     * Render wrapped text starting from a particular line, using a fixed maximum width.
     *
     * @param g             graphics context
     * @param text          the full text
     * @param startLine     first line to render
     * @param maxLines      maximum lines to render
     * @param x             left edge
     * @param y             top edge
     * @param maxWidth      pixel width to wrap at
     * @param lineHeight    vertical pixels per line
     * @param plain         if true, draw lines plainly; otherwise draw them outlined
     * @param outlineColor  outline colour for outlined lines
     * @param fillColor     fill colour for outlined lines
     * @return true if end-of-text was reached
     */
    public static boolean drawWrappedText(final Graphics g, final String text, final int startLine, int maxLines, final int x, int y, final int maxWidth, final int lineHeight, final boolean plain, final int outlineColor, final int fillColor)
    {
        int lineStart = 0;
        int lineCount = 0;
        final int len = text.length();
        // Lines break by pixel width only, at any character; "\r\n" is not treated as a break.
        while (lineStart < len && maxLines > 0)
        {
            int lineEnd = lineStart + 1;
            while (lineEnd < len)
            {
                // x appears on both sides, so the test reduces to width >= maxWidth. The line
                // grows one character at a time until it reaches maxWidth, then gives back the
                // last character. maxWidth must exceed the widest single glyph; otherwise lineEnd
                // falls back to lineStart and lineStart does not advance.
                if (x + g.getFont().substringWidth(text, lineStart, lineEnd - lineStart) >= x + maxWidth)
                {
                    --lineEnd;
                    break;
                }
                ++lineEnd;
            }
            ++lineCount;
            // Lines before startLine are measured but not drawn, and they do not count against
            // maxLines.
            if (lineCount > startLine)
            {
                if (plain)
                {
                    // 16 | 4 is TOP | LEFT.
                    g.drawSubstring(text, lineStart, lineEnd - lineStart, x, y, 16 | 4);
                }
                else
                {
                    drawOutlinedString(g, text.substring(lineStart, lineEnd), x, y, 16 | 4, outlineColor, fillColor);
                }
                y += lineHeight;
                --maxLines;
            }
            lineStart = lineEnd;
        }
        // true when all of the text has been laid out.
        return lineStart >= len;
    }

    /**
     * Render four text columns inside a bounding rectangle.
     * The string is split on '@' markers into four parts rendered at the four
     * quadrant corners/edges of the bounding box.
     *
     * @param g           graphics context
     * @param text        full text containing up to three '@' separators
     * @param left        left edge of the bounding rectangle
     * @param top         top edge of the bounding rectangle
     * @param width       bounding rectangle width
     * @param height      bounding rectangle height
     * @param highlightC  colour used for the highlighted column
     * @param normalC     colour used for all other columns
     * @param activeIdx   column number (1-4) currently highlighted, 0 = none
     * @return true always
     */
    public static boolean drawColumnText(final Graphics g, final String text, final int left, final int top, final int width, final int height, final int highlightC, final int normalC, final int activeIdx)
    {
        // columns has four slots, so text must contain exactly three '@'. More would overflow the
        // array, and fewer would leave a null entry, which drawString rejects with
        // NullPointerException.
        final String[] columns = new String[4];
        int colIdx = 0;
        int startPos = 0;
        // With left 10 and width 100, midX is 60, so columns 2 and 4 start at x = 60.
        final int midX = left + width / 2;
        final int bottomY = top + height;
        final int textLen = text.length();
        for (int i = 0; i < textLen; ++i)
        {
            if ('@' == text.charAt(i))
            {
                columns[colIdx++] = text.substring(startPos, i);
                startPos = i + 1;
            }
        }
        columns[colIdx++] = text.substring(startPos, textLen);
        // Positions 1-4 are top-left, top-middle, bottom-left and bottom-middle. Anchor 0 means
        // TOP | LEFT, so the lower pair is drawn starting at top + height.
        for (int pos = 1; pos < 5; ++pos)
        {
            if (activeIdx == pos)
            {
                g.setColor(highlightC);
            }
            else
            {
                g.setColor(normalC);
            }
            switch (pos)
            {
                case 1:
                {
                    g.drawString(columns[pos - 1], left, top, 0);
                    break;
                }
                case 2:
                {
                    g.drawString(columns[pos - 1], midX, top, 0);
                    break;
                }
                case 3:
                {
                    g.drawString(columns[pos - 1], left, bottomY, 0);
                    break;
                }
                case 4:
                {
                    g.drawString(columns[pos - 1], midX, bottomY, 0);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Draw a string with a 1-pixel outline by rendering it in eight offset
     * positions with the outline colour, then once more in the fill colour.
     *
     * @param g            graphics context
     * @param text         string to draw
     * @param x            x position
     * @param y            y position
     * @param anchor       drawing anchor flags
     * @param outlineColor colour of the outline
     * @param fillColor    colour of the glyph fill
     */
    public static void drawOutlinedString(final Graphics g, final String text, final int x, final int y, final int anchor, final int outlineColor, final int fillColor)
    {
        // The eight neighbours are drawn first so that the fill pass, drawn last, sits on top of
        // the outline.
        g.setColor(outlineColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Render a decimal number (at most five digits) right-aligned at (x, y),
     * from the least-significant digit towards the left.
     *
     * @param g         graphics context
     * @param x         right edge of the number
     * @param y         top edge
     * @param value     number to display; negative values are shown as 0
     * @param pad       if true, a single digit gets a leading zero
     * @param wide      if true use the digit glyphs from 34, else from 18
     * @return           left edge of the drawn number
     */
    public static int drawNumber(final Graphics g, final int x, final int y, int value, final boolean pad, final boolean wide)
    {
        // Frames baseGlyph + 0 to baseGlyph + 9 of the cache-31 sprite are indexed by digit value.
        final SpriteSheet digits = SpriteSheet.getCache(31);
        int drawX = x;
        final int baseGlyph = wide ? 34 : 18;
        // Negative values are drawn as 0.
        if (value < 0)
        {
            value = 0;
        }
        // digitCount counts the digits after the first, so it is 0 for a one-digit number.
        int digitCount = 0;
        while (true)
        {
            final int digit = value % 10;
            value /= 10;
            // Digits are placed leftwards from x, each advancing by its glyph width plus a 1-pixel
            // gap.
            drawX -= digits.getWidth(baseGlyph + digit) + 1;
            digits.paint(g, drawX, y, baseGlyph + digit);
            if (value == 0)
            {
                break;
            }
            // Stops after five digits and drops any higher ones, so 123456 draws as 23456.
            if (++digitCount > 4)
            {
                break;
            }
        }
        // Only a single-digit value gets the leading zero, so 7 draws as 07.
        if (pad && digitCount < 1)
        {
            drawX -= digits.getWidth(baseGlyph) + 1;
            digits.paint(g, drawX, y, baseGlyph);
        }
        // The returned left edge lets a caller place something just before the number.
        return drawX;
    }

    /**
     * Fill a clipped rectangle with a solid colour.
     *
     * @param g          graphics context
     * @param x          left edge
     * @param y          top edge
     * @param width      rectangle width
     * @param height     rectangle height
     * @param color      fill colour
     */
    public static void fillColorRect(final Graphics g, final int x, final int y, final int width, final int height, final int color)
    {
        // The clip stays set to this rectangle after return, so later drawing is confined to it
        // until the clip is reset.
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Draw gradient bars -- one horizontal line per row.
     *
     * @param g        graphics context
     * @param left     left edge of the bar area
     * @param top      top edge
     * @param width    bar length
     * @param rows     number of rows to fill
     * @param colors   colour array with one entry per row
     */
    public static void drawGradientBars(final Graphics g, final int left, final int top, final int width, final int rows, final int[] colors)
    {
        // colors needs at least rows entries.
        if (width == 0 || rows == 0)
        {
            return;
        }
        // Resets the clip to the full 176 x 208 area, undoing any clip left by fillColorRect.
        g.setClip(0, 0, 176, 208);
        for (int i = 0; i < rows; ++i)
        {
            g.setColor(colors[i]);
            // drawLine includes both end points, so each row covers width + 1 pixels.
            g.drawLine(left, top + i, left + width, top + i);
        }
    }

    /**
     * Clear the screen and render the "next page" and "back" navigation labels
     * at the bottom corners.
     *
     * @param g           graphics context
     * @param showNext    draw the "next page" label at bottom-left
     * @param showBack    draw the "back" label at bottom-right
     */
    public static void drawPageButtons(final Graphics g, final boolean showNext, final boolean showBack)
    {
        // Clears the whole 176 x 208 area to black, which also leaves the clip at full size.
        fillColorRect(g, 0, 0, 176, 208, 0);
        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);
        if (showNext)
        {
            // 4 | 32 is LEFT | BOTTOM, which puts this label in the bottom-left corner.
            g.drawString("\u4e0b\u4e00\u9875", 3, 206, 4 | 32);
        }
        if (showBack)
        {
            // 8 | 32 is RIGHT | BOTTOM, which puts this label in the bottom-right corner.
            g.drawString("\u8fd4\u56de", 173, 206, 8 | 32);
        }
    }

    /** No-op. */
    public static void reserved(final short v)
    {
    }

    /**
     * Alias for {@link #fillColorRect} with black fill.
     *
     * @param g   graphics context
     * @param x   left edge
     * @param y   top edge
     * @param w   width
     * @param h   height
     */
    public static void fillRect(final Graphics g, final int x, final int y, final int w, final int h)
    {
        // As with fillColorRect, the clip is left set to this rectangle.
        fillColorRect(g, x, y, w, h, 0);
    }

    /** Array of sound players, one per sound clip. */
    private static Player[] sounds;

    /** Total number of sound clips loaded. */
    private static int soundCount;

    /** Index of the last started sound (-1 = none). */
    private static int currentSound;

    /**
     * Open all sound clips from the sound resource file and realize them.
     *
     * @param ignored unused parameter
     */
    public static void loadSounds(final int ignored)
    {
        // Nine clips come from chunks 0-8 of /res/sound.bin, each read through its own stream.
        GameUtils.soundCount = 9;
        GameUtils.sounds = new Player[GameUtils.soundCount];
        GameUtils.currentSound = -1;
        try
        {
            // An exception ends the loop and leaves the later entries of sounds null.
            for (int i = 0; i < GameUtils.soundCount; ++i)
            {
                final InputStream stream = openResourceStream("/res/sound.bin", i);
                GameUtils.sounds[i] = Manager.createPlayer(stream, "audio/midi");
                // Realizing here moves resource acquisition out of the first start() call.
                GameUtils.sounds[i].realize();
                final VolumeControl vol = (VolumeControl)((Controllable)GameUtils.sounds[i]).getControl("VolumeControl");
                if (vol != null)
                {
                    // The level is on the MMAPI 0-100 scale.
                    vol.setLevel(60);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Start playback of the given sound.  Does nothing if sound is disabled
     * or if another sound is already playing.
     *
     * @param index      sound clip index
     * @param loopCount  loop count passed to Player.setLoopCount
     */
    public static void playSound(final int index, final int loopCount)
    {
        try
        {
            // Save field 0 is the sound switch, where 0 means muted. initSaveData sets it to 1.
            if (getSaveValue(0) == 0)
            {
                return;
            }
            // Only one clip plays at a time. A request made while another clip plays is dropped,
            // not queued.
            if (!isSoundPlaying())
            {
                GameUtils.sounds[index].setLoopCount(loopCount);
                GameUtils.sounds[index].start();
                // Recorded after start() so that stopSound and isSoundPlaying refer to this clip.
                GameUtils.currentSound = index;
            }
        }
        // A clip that failed to load is null, so playing it does nothing, like a media error.
        catch (Exception e)
        {
        }
    }

    /**
     * Stop the currently playing sound, if any.
     */
    public static void stopSound()
    {
        try
        {
            // Only the last started clip is tracked, so it is the only one this method can stop.
            if (isSoundPlaying())
            {
                GameUtils.sounds[GameUtils.currentSound].stop();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Return true if a sound clip is currently playing.
     *
     * @return true when a sound is active
     */
    public static boolean isSoundPlaying()
    {
        // 400 is Player.STARTED. The -1 check comes first so that sounds is not indexed before any
        // clip has started.
        return GameUtils.currentSound >= 0 && GameUtils.sounds[GameUtils.currentSound].getState() == 400;
    }

    /** Save-data block held in memory. */
    private static byte[] saveData;

    /** Total size of the save-data block in bytes. */
    private static int saveSize;

    /**
     * Initialise the in-memory save-data array to default values.
     */
    public static void initSaveData()
    {
        // Layout: bytes 0 and 1 are one-byte fields, and bytes 2-5 and 6-9 are little-endian ints.
        // This must run before any get or set.
        GameUtils.saveSize = 10;
        GameUtils.saveData = new byte[GameUtils.saveSize];
        // A fresh block starts with sound on.
        GameUtils.saveData[0] = 1;
    }

    /**
     * Load the save block from the RecordStore into memory.
     */
    public static void loadSaveData()
    {
        accessRecordStore(0);
    }

    /**
     * Write the in-memory save block to the RecordStore.
     */
    public static void writeSaveData()
    {
        accessRecordStore(1);
    }

    /**
     * Read a single field of the save block.
     *
     * @param pos field id (0, 1, 2 or 6)
     * @return the field value, or 0 for an unknown field
     */
    public static final int getSaveValue(final int pos)
    {
        // Field ids are byte offsets into the block. One-byte fields are sign-extended, so after
        // setSaveValue(1, 200) this returns -56.
        switch (pos)
        {
            case 0:
            {
                return readLittleEndian(GameUtils.saveData, 0, 1);
            }
            case 1:
            {
                return readLittleEndian(GameUtils.saveData, 1, 1);
            }
            case 2:
            {
                return readLittleEndian(GameUtils.saveData, 2, 4);
            }
            case 6:
            {
                return readLittleEndian(GameUtils.saveData, 6, 4);
            }
            default:
            {
                return 0;
            }
        }
    }

    /**
     * Update a single field of the save block.
     *
     * @param pos   field id (0, 1, 2 or 6)
     * @param value new value for the field
     */
    public static void setSaveValue(final int pos, final int value)
    {
        // Values are truncated to the field width, and an unknown id is ignored.
        switch (pos)
        {
            case 0:
            {
                GameUtils.saveData[0] = (byte)value;
                break;
            }
            case 1:
            {
                GameUtils.saveData[1] = (byte)value;
                break;
            }
            case 2:
            {
                // The int is stored least significant byte first, matching readLittleEndian:
                // 0x01020304 becomes 04 03 02 01.
                GameUtils.saveData[2] = (byte)(value & 0xFF);
                GameUtils.saveData[3] = (byte)(value >>> 8 & 0xFF);
                GameUtils.saveData[4] = (byte)(value >>> 16 & 0xFF);
                GameUtils.saveData[5] = (byte)(value >>> 24 & 0xFF);
                break;
            }
            case 6:
            {
                GameUtils.saveData[6] = (byte)(value & 0xFF);
                GameUtils.saveData[7] = (byte)(value >>> 8 & 0xFF);
                GameUtils.saveData[8] = (byte)(value >>> 16 & 0xFF);
                GameUtils.saveData[9] = (byte)(value >>> 24 & 0xFF);
                break;
            }
        }
    }

    /**
     * Open / create the RecordStore named "WULINWAIZHUAN1.0" and perform the
     * requested I/O.  If the store holds no record yet, the save block is added.
     * Mode 0 = load from the store into the saveData array.
     * Mode 1 = save the saveData array to the store.
     * Mode 2 = clear all but the first byte of saveData, then save.
     *
     * @param mode  I/O mode (0=load, 1=save, 2=reset+save)
     */
    private static void accessRecordStore(int mode)
    {
        // Any RecordStore exception is swallowed, and saveData keeps whatever it held at that
        // point; the store is still closed.
        RecordStore rs = null;
        try
        {
            // Mode 2 zeroes bytes 1 to saveSize-1 but keeps byte 0, so the sound setting survives
            // a reset. It then continues as mode 1.
            if (mode == 2)
            {
                for (int i = 0; i < GameUtils.saveSize; ++i)
                {
                    if (i != 0)
                    {
                        GameUtils.saveData[i] = 0;
                    }
                }
                mode = 1;
            }
            // Existing saves are found by this exact name. true creates the store when it does not
            // exist.
            rs = RecordStore.openRecordStore("WULINWAIZHUAN1.0", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Only the first record is ever used.
            if (re.hasNextElement())
            {
                final int rid = re.nextRecordId();
                if (mode == 0)
                {
                    // The in-memory block is replaced by the stored record, so its length follows
                    // that record.
                    GameUtils.saveData = rs.getRecord(rid);
                }
                else if (mode == 1)
                {
                    rs.setRecord(rid, GameUtils.saveData, 0, GameUtils.saveSize);
                }
            }
            else
            {
                // With no record yet, the current block is stored in any mode, so a first load
                // keeps the in-memory defaults and writes them out.
                rs.addRecord(GameUtils.saveData, 0, GameUtils.saveSize);
            }
            // The enumeration is destroyed before the store is closed.
            re.destroy();
            re = null;
            rs.closeRecordStore();
            rs = null;
        }
        catch (Exception ex)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }
}
