/*
 * Builds one ranking board: it gathers the records whose language byte matches the board, sorts
 * them, keeps the first 20 as the shared list on show and lists them with their rank. A tap sends
 * the song to the box as a pick, then sends pick message 56 with the row's place for the
 * animation.
 */
package teldalor.app.inandon.ranking;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import teldalor.app.inandon.util.Common;
import teldalor.app.inandon.util.Constant;
import teldalor.app.inandon.util.Convert;

/** One board: the top 20 songs of a language, by hits (boards 0-4) or newest number first (5-9). */
public class RankingItem implements AdapterView.OnItemClickListener {
	public ListView mView;

	public RankingItem(Context context, int board, int x, int y) {
		final boolean hot = board < 5;
		ArrayList<Integer> songs = new ArrayList<Integer>();
		for (int i = 0; i < Common.songArrCnt; i++) {
			// Byte 5 of a record is compared with board % 5, so boards 2 and 7 list the same
			// language.
			if (Common.songArr[i * Constant.SONG_ITEM_SIZE + 5] == board % 5)
				songs.add(i);
		}
		Collections.sort(songs, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				// Comparing b before a sorts from the highest key down.
				return key(b, hot) - key(a, hot);
			}
		});
		// subList is only a view, so it is copied; with fewer than 20 matches, all of them are
		// shown.
		Common.setSongList(Common.songArr, new ArrayList<Integer>(songs.subList(0, Math.min(20, songs.size()))));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		for (int i = 0; i < Common.firResultCnt; i++)
			adapter.add((i + 1) + ".  " + Common.songText(Common.gTempArr, Common.firResultArr[i]));
		mView = new ListView(context);
		mView.setLayoutParams(new AbsoluteLayout.LayoutParams(Constant.toActualW(760), Constant.toActualH(560),
				Constant.toActualW(x), Constant.toActualH(y)));
		mView.setAdapter(adapter);
		mView.setOnItemClickListener(this);
	}

	private static int key(int rec, boolean hot) {
		int off = rec * Constant.SONG_ITEM_SIZE;
		if (hot)
			return (Convert.byteToInt(Common.songArr[off + 6]) << 8) | Convert.byteToInt(Common.songArr[off + 7]);
		// parseInt throws on a song number that isn't all digits.
		return Integer.parseInt(Common.getSongNo(Common.songArr, rec));
	}

	public View getView() {
		return mView;
	}

	public void onItemClick(AdapterView<?> parent, View row, int pos, long id) {
		Common.selectSong(Common.gTempArr, Common.firResultArr[pos]);
		Common.getInstance(null).sendPickMessage(56, row, pos);
	}
}
