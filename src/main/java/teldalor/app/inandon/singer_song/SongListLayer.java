/*
 * Shows the shared list on show (gTempArr, with row indexes in firResultArr) through an adapter
 * that reads Common on every call. A tap sends the pick to the box and message 37/55 for the pick
 * animation; a long tap queues the whole record as task {2, 18, record}. updateSongList must be
 * called after the shared list changes.
 */
package teldalor.app.inandon.singer_song;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import teldalor.app.inandon.R;
import teldalor.app.inandon.service.SysService;
import teldalor.app.inandon.util.Common;
import teldalor.app.inandon.util.Constant;

/** The list on show: a tap picks the song, a long tap adds it to the collection. */
public class SongListLayer implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	public ListView mView;
	private BaseAdapter adapter;

	public SongListLayer(final Context context, int x, int y) {
		mView = new ListView(context);
		mView.setLayoutParams(new AbsoluteLayout.LayoutParams(Constant.toActualW(1100), Constant.toActualH(500),
				Constant.toActualW(x), Constant.toActualH(y + 120)));
		adapter = new BaseAdapter() {
			// The count is read live, so it follows Common without a copy.
			public int getCount() {
				return Common.firResultCnt;
			}

			public Object getItem(int pos) {
				return null;
			}

			public long getItemId(int pos) {
				return pos;
			}

			public View getView(int pos, View convertView, ViewGroup parent) {
				// A new row view is built on every call; convertView is never reused.
				SongItemView item = new SongItemView(context, R.drawable.songitembg_g, R.drawable.songitembg_ged);
				item.setPosition(pos);
				return item.mView;
			}
		};
		mView.setAdapter(adapter);
		mView.setOnItemClickListener(this);
		mView.setOnItemLongClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View row, int pos, long id) {
		Common.selectSong(Common.gTempArr, Common.firResultArr[pos]);
		Common.getInstance(null).sendPickMessage(55, row, pos);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View row, int pos, long id) {
		byte[] task = new byte[2 + Constant.SONG_ITEM_SIZE];
		task[0] = 2;
		task[1] = 18;
		// Copies the full record of SONG_ITEM_SIZE bytes, starting at the row's index times that
		// size.
		System.arraycopy(Common.gTempArr, Common.firResultArr[pos] * Constant.SONG_ITEM_SIZE, task, 2, Constant.SONG_ITEM_SIZE);
		if (SysService.gService != null)
			SysService.gService.putTask(task);
		// Returning true consumes the long tap, so no pick follows it.
		return true;
	}

	public void updateSongList() {
		adapter.notifyDataSetChanged();
	}

	public void exitClear() {
		mView.setAdapter(null);
	}
}
