package teldalor.app.inandon.util;

import android.content.res.Resources;

public class Constant {
	/** One song record: [0,5) number, [5] language, [6,8) hits, [8,70) name, [70,130) singer. */
	public static final int SONG_ITEM_SIZE = 130;
	public static final int SONGNO_SIZE = 5;

	/** Scales a width in 1280x720 design units to the screen. */
	public static int toActualW(int w) {
		// Multiplies before dividing so integer math keeps precision: 640 on a 1920-pixel-wide
		// screen gives 960, where 640 / 1280 first would give 0.
		return w * Resources.getSystem().getDisplayMetrics().widthPixels / 1280;
	}

	/**
	 * Height counterpart of toActualW, in 720-unit design rows.
	 */
	public static int toActualH(int h) {
		return h * Resources.getSystem().getDisplayMetrics().heightPixels / 720;
	}
}
