/*
 * A text row in the same "N.  number  name  singer" form as the board rows, read from the list on
 * show, which RankingItem must have set first.
 */
package teldalor.app.inandon.ranking;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import teldalor.app.inandon.R;
import teldalor.app.inandon.util.Common;

/** The picked board row, as the pick animation shows it. */
public class RankItemRow extends TextView {
	public RankItemRow(Context context) {
		super(context);
		setTextSize(Common.fontSize);
		setTextColor(Color.BLACK);
		setBackgroundResource(R.drawable.songitembg_ged);
	}

	public void setPosition(int pos) {
		setText((pos + 1) + ".  " + Common.songText(Common.gTempArr, Common.firResultArr[pos]));
	}
}
