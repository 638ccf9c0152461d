/*
 * Checks rules of the util classes that need no screen: address validation, the in-place
 * Korean-to-Unicode conversion of a song record, two byte helpers, and Command's file-transfer
 * results with and without a box. The transfer test sets Common's static server fields by hand
 * instead of connecting.
 */
package teldalor.app.inandon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import teldalor.app.inandon.util.Command;
import teldalor.app.inandon.util.Common;
import teldalor.app.inandon.util.Constant;
import teldalor.app.inandon.util.Convert;

public class RulesTest extends Host {
	@Test
	public void addressesAreFourNumbersUpTo255() {
		Common common = Common.getInstance(null);
		assertTrue(common.isValidIpAddress("127.0.0.1") && common.isValidIpAddress("255.255.255.0"));
		// The rejects cover a part above 255, three and five parts, a letter, a leading zero and
		// the empty string.
		for (String bad : new String[] {"256.0.0.1", "1.2.3", "1.2.3.4.5", "1.2.3.x", "01.2.3.4", ""})
			assertFalse(bad, common.isValidIpAddress(bad));
	}

	@Test
	public void koreanPairsBecomeUnicodeAndNothingElseChanges() throws Exception {
		// The record is SONG_ITEM_SIZE bytes: an 8-byte header, the name in EUC-KR at offset 8 and
		// the singer in UTF-16LE at offset 70.
		byte[] rec = new byte[Constant.SONG_ITEM_SIZE];
		byte[] head = {'1', '0', '0', '0', '1', 3, (byte) 0xb0, (byte) 0xa1};
		System.arraycopy(head, 0, rec, 0, head.length);
		System.arraycopy("가".getBytes("EUC-KR"), 0, rec, 8, 2);
		System.arraycopy("新歌".getBytes(StandardCharsets.UTF_16LE), 0, rec, 70, 4);
		Convert.convertKoreanToUnicode(rec);
		// Conversion works in place but must leave the header unchanged and the UTF-16LE singer
		// readable as before.
		assertArrayEquals(head, java.util.Arrays.copyOf(rec, 8));
		assertEquals("가", Common.getSongName(rec, 0));
		assertEquals("新歌", Common.getSinger(rec, 0));
		// byteConvertInt reads four bytes big-endian, so 0,0,0xb0,0xa1 gives 0xb0a1; byteToInt is
		// unsigned, so byte -1 gives 255.
		assertEquals(0xb0a1, Convert.byteConvertInt(new byte[] {0, 0, (byte) 0xb0, (byte) 0xa1}, 0));
		assertEquals(255, Convert.byteToInt((byte) -1));
	}

	@Test
	public void fileTransfersTellNoFileFromNoBox() throws Exception {
		Common.ktv_mode = 1;
		Common.s_server_ip = "127.0.0.1";
		// Before startBox() nothing listens: read returns 2 and send returns false.
		assertEquals(2, Command.netModeReadFile("/mnt/vod_800s/song.txt", false));
		assertFalse(Command.netModeSendFile(new byte[1], 0, 1, "a.txt", 10004));
		startBox();
		// With the box up but no file, read returns 1.
		assertEquals(1, Command.netModeReadFile("/mnt/vod_800s/song.txt", false));
		// Offset 1 and length 2 send "bc" on 10004; "d" on 10007 is added after it, so the read
		// with true leaves "bcd" in inandon_dir.
		assertTrue(Command.netModeSendFile("abc".getBytes(), 1, 2, "/mnt/vod_800s/song.txt", 10004));
		assertTrue(Command.netModeSendFile("d".getBytes(), 0, 1, "/mnt/vod_800s/song.txt", 10007));
		assertEquals(0, Command.netModeReadFile("/mnt/vod_800s/song.txt", true));
		assertEquals("bcd", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(Common.inandon_dir + "song.txt"))));
	}
}
