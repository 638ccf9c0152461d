package teldalor.app.inandon.util;

import java.nio.charset.Charset;

public class Convert {
	private static final Charset EUC_KR = Charset.forName("EUC-KR");

	public static int byteToInt(byte b) {
		// Masks off sign extension, so (byte) 0xFF reads as 255, not -1.
		return b & 0xff;
	}

	public static boolean isEqualBytes(byte[] a, int offA, byte[] b, int offB, int len) {
		for (int i = 0; i < len; i++) {
			// No bounds check: both ranges must lie inside their arrays. A len of 0 returns true.
			if (a[offA + i] != b[offB + i])
				return false;
		}
		return true;
	}

	/** Four bytes at off, big-endian. */
	public static int byteConvertInt(byte[] b, int off) {
		// Example: bytes 00 00 01 02 give 258. A first byte of 0x80 or more gives a negative int.
		return (byteToInt(b[off]) << 24) | (byteToInt(b[off + 1]) << 16) | (byteToInt(b[off + 2]) << 8) | byteToInt(b[off + 3]);
	}

	/**
	 * The box may store a Korean syllable of a name or singer as its 2-byte EUC-KR code (lead
	 * 0xB0-0xC8, trail 0xA1-0xFE); each such pair is rewritten in place as the UTF-16LE character.
	 */
	public static void convertKoreanToUnicode(byte[] data) {
		// A trailing part shorter than one record is left unconverted.
		for (int rec = 0; rec + Constant.SONG_ITEM_SIZE <= data.length; rec += Constant.SONG_ITEM_SIZE) {
			// Steps by pairs from offset 8 to 129 of each record. Name and singer both start at
			// even offsets, so no pair straddles the two fields.
			for (int i = rec + 8; i < rec + Constant.SONG_ITEM_SIZE; i += 2) {
				int lead = byteToInt(data[i]), trail = byteToInt(data[i + 1]);
				if (lead >= 0xb0 && lead <= 0xc8 && trail >= 0xa1 && trail <= 0xfe) {
					char c = new String(data, i, 2, EUC_KR).charAt(0);
					// Low byte first: a char 0xAC00 is stored as 0x00 then 0xAC.
					data[i] = (byte) c;
					data[i + 1] = (byte) (c >> 8);
				}
			}
		}
	}
}
