/*
 * The home row of five icons. Each click asks the screen on show to switch content to the icon's
 * id, and the songs icon first makes every loaded song the list on show.
 */
package teldalor.app.inandon.home;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import teldalor.app.inandon.R;
import teldalor.app.inandon.myview.MAbsoluteLayout;
import teldalor.app.inandon.util.Common;

/** Home: icons that open the song list (2), singers (3), ranking (4), features (5) and fans (6). */
public class HomeGLView extends MAbsoluteLayout implements View.OnClickListener {
	private static final int[][] ICONS = {{2, R.drawable.home_songs, R.drawable.home_songs_click},
			{3, R.drawable.home_singers, R.drawable.home_singers_click}, {4, R.drawable.home_ranking, R.drawable.home_ranking_click},
			{5, R.drawable.home_feature, R.drawable.home_feature_click}, {6, R.drawable.home_fans, R.drawable.home_fans_click}};

	public HomeGLView(Context context, int x, int y, int w, int h) {
		super(context, x, y, w, h);
		addIcons(ICONS, this);
	}

	public void onClick(View v) {
		// The list and its title are set before changeContent, so the song screen opens on all
		// songs; with 3 loaded songs its rows are records 0, 1 and 2.
		if (v.getId() == 2) {
			ArrayList<Integer> all = new ArrayList<Integer>();
			for (int i = 0; i < Common.songArrCnt; i++)
				all.add(i);
			Common.setSongList(Common.songArr, all);
			Common.getInstance(null).setNavigation(getContext().getString(R.string.all_songs));
		}
		Common.getInstance(null).changeContent(v.getId());
	}

	public void exitClear() {
		removeAllViews();
	}
}
