/*
 * A list of singer names taken from Common.singerArr; a row shows the photo inandon_dir/NAME.jpg
 * when that file exists. Picking a singer gathers every record of that singer into the list on
 * show, sets the navigation title and switches content to view 2.
 */
package teldalor.app.inandon.singer_song;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import teldalor.app.inandon.R;
import teldalor.app.inandon.util.Common;
import teldalor.app.inandon.util.Constant;

/** The singers of the loaded songs, each with its photo when inandon_dir has one; a pick shows its songs. */
public class SingerListLayer implements AdapterView.OnItemClickListener {
	public ListView mView;
	private ArrayAdapter<String> adapter;

	public SingerListLayer(Context context, int x, int y) {
		mView = new ListView(context);
		mView.setLayoutParams(new AbsoluteLayout.LayoutParams(Constant.toActualW(1100), Constant.toActualH(500),
				Constant.toActualW(x), Constant.toActualH(y + 120)));
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
			public View getView(int pos, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(pos, convertView, parent);
				// The photo is looked up and decoded again each time a row is bound; nothing is
				// cached.
				File photo = new File(Common.inandon_dir + getItem(pos) + ".jpg");
				Drawable d = photo.exists() ? Drawable.createFromPath(photo.getPath()) : null;
				if (d != null)
					d.setBounds(0, 0, Constant.toActualW(60), Constant.toActualW(60));
				// Passing null when there is no photo clears any photo a recycled row still
				// carries.
				tv.setCompoundDrawables(d, null, null, null);
				return tv;
			}
		};
		mView.setAdapter(adapter);
		mView.setOnItemClickListener(this);
		updateSongList();
	}

	public void onItemClick(AdapterView<?> parent, View row, int pos, long id) {
		String name = adapter.getItem(pos);
		ArrayList<Integer> songs = new ArrayList<Integer>();
		for (int i = 0; i < Common.songArrCnt; i++) {
			// Singer names are matched by exact text, the same text that getSinger gives
			// initSingerArr.
			if (name.equals(Common.getSinger(Common.songArr, i)))
				songs.add(i);
		}
		Common.setSongList(Common.songArr, songs);
		Common.getInstance(null).setNavigation(mView.getContext().getString(R.string.singername_select) + ">" + name);
		Common.getInstance(null).changeContent(2);
	}

	/** Takes the singers anew from the loaded songs; Common.mMsg's singer_area8 means all of them. */
	public void updateSongList() {
		Common.getInstance(null).initSingerArr();
		adapter.clear();
		// Any other mMsg.arg1, or no mMsg at all, leaves the list empty.
		if (Common.mMsg != null && Common.mMsg.arg1 == R.id.singer_area8) {
			for (int i = 0; i < Common.singerArrCnt; i++)
				adapter.add(Common.singerArr[i]);
		}
	}

	public void exitClear() {
		// Removing the adapter stops the list from binding any more rows.
		mView.setAdapter(null);
	}
}
