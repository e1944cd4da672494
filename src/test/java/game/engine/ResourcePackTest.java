package game.engine;

import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The pack reader (i32 count, count i32 offsets from the end of the table, data; the packs end with a trailer
 * entry) on the shipped packs: string.bin holds text pages 0-2 (table of 4), moreGame.bin three 96x64 PNGs. */
public class ResourcePackTest {
	static final String TEXT = "/res/string.bin";

	@Test
	public void chunksAreFoundBySizeAndOffset() throws Exception {
		// page 2, the last real chunk: 8 header bytes (lines 8, 11 per page, x 12, y 14, line height 14, text bytes)
		byte[] last = GameUtils.readResourceBytes(TEXT, 2);
		// A text chunk is 8 header bytes plus the text length stored at bytes 6-7.
		assertEquals(8 + GameUtils.readLittleEndian(last, 6, 2), last.length);
		String page = GameUtils.loadText(TEXT, 2);
		assertEquals(8, GameUtils.textLineCount);
		assertEquals(11, GameUtils.textLinesPerPage);
		assertEquals(14, GameUtils.textLineHeight);
		assertTrue(page, page.startsWith("菜单说明\r\n新游戏") && page.endsWith("可以暂停游戏。"));
		// Splitting on CRLF yields as many lines as the header's line count.
		assertEquals(8, page.split("\r\n").length);
		// a middle chunk through the stream reader: the same bytes as readResourceBytes
		byte[] mid = GameUtils.readResourceBytes(TEXT, 1);
		assertArrayEquals(mid, readN(GameUtils.openResourceStream(TEXT, 1), mid.length));
		assertTrue(GameUtils.loadText(TEXT, 1).startsWith("游戏说明\r\n打倒敌人"));
		assertEquals(22, GameUtils.textLineCount);
		// an image chunk decodes (needs the emulator's device)
		Emu.start();
		try {
			Image img = GameUtils.loadImage("/res/moreGame.bin", 2);
			assertEquals(96, img.getWidth());
			assertEquals(64, img.getHeight());
			int[] px = new int[2];
			// Reads one pixel at (0, 0) into px[0], then (40, 30) into px[1].
			img.getRGB(px, 0, 1, 0, 0, 1, 1);
			img.getRGB(px, 1, 1, 40, 30, 1, 1);
			// The alpha byte is masked off before comparing.
			assertEquals(0x20A040, px[0] & 0xFFFFFF);
			assertEquals(0xFFFFFF, px[1] & 0xFFFFFF);
		} finally {
			Emu.stop();
		}
	}

	@Test
	public void edgeIndexesAndAMissingPack() throws Exception {
		// the trailer entry has no next entry: size 0 by design
		assertEquals(0, GameUtils.readResourceBytes(TEXT, 3).length);
		// an index past the table reads no bytes, and the stream is left at chunk 0
		assertEquals(0, GameUtils.readResourceBytes(TEXT, 99).length);
		byte[] first = GameUtils.readResourceBytes(TEXT, 0);
		assertTrue(first.length > 8);
		assertArrayEquals(first, readN(GameUtils.openResourceStream(TEXT, 99), first.length));
		// a missing pack: null everywhere, and loadText keeps the previous header
		GameUtils.loadText(TEXT, 0);
		// loadText of page 0 sets 11 lines, and the calls on the missing pack must leave that
		// value as it is.
		assertEquals(11, GameUtils.textLineCount);
		assertNull(GameUtils.openResourceStream("/res/none.bin", 0));
		assertNull(GameUtils.readResourceBytes("/res/none.bin", 0));
		assertNull(GameUtils.loadText("/res/none.bin", 0));
		assertEquals(11, GameUtils.textLineCount);
	}

	static byte[] readN(InputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		// readFully throws at end of stream, so a chunk shorter than n bytes fails the test.
		new java.io.DataInputStream(in).readFully(b);
		in.close();
		return b;
	}
}
