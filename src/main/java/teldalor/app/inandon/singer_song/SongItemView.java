/*
 * A text row for one song of the list on show, with a background that switches to bgPressed while
 * touched; setPosition needs an index below Common.firResultCnt.
 */
package teldalor.app.inandon.singer_song;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import teldalor.app.inandon.myview.IView;
import teldalor.app.inandon.util.Common;

/** One row of the list on show: number, name and singer. */
public class SongItemView {
	public TextView mView;

	public SongItemView(Context context, int bg, int bgPressed) {
		mView = new TextView(context);
		mView.setTextSize(Common.fontSize);
		mView.setTextColor(Color.BLACK);
		mView.setPadding(12, 8, 12, 8);
		mView.setBackgroundDrawable(IView.pressable(context.getResources(), bg, bgPressed));
	}

	public void setPosition(int pos) {
		mView.setText(Common.songText(Common.gTempArr, Common.firResultArr[pos]));
	}
}
