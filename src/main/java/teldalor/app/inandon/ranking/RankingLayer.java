/*
 * Puts two tab buttons and one button per language on a 1280x640 layer. A tab click only sends
 * message 37/41 with the tab index, while switchContent records the tab and disables that tab's
 * button. A language click combines the current tab and the language into Common.curRankItem, then
 * switches the content to view 8.
 */
package teldalor.app.inandon.ranking;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import teldalor.app.inandon.R;
import teldalor.app.inandon.myview.MAbsoluteLayout;
import teldalor.app.inandon.util.Common;
import teldalor.app.inandon.util.Constant;

/** Tab 0 the hot boards, tab 1 the new-song boards, one board a language (board = tab * 5 + language). */
public class RankingLayer implements View.OnClickListener {
	/**
	 * Tab ids start here so they cannot clash with language ids 0, 1, and so on; this holds while
	 * there are fewer than 100 languages.
	 */
	private static final int TAB = 100;
	public MAbsoluteLayout mView;
	private Button[] tabs = new Button[2];
	private int tab = 0;

	public RankingLayer(Context context, int x, int y) {
		mView = new MAbsoluteLayout(context, x, y, 1280, 640);
		String[] names = context.getResources().getStringArray(R.array.rank_tabs);
		for (int i = 0; i < tabs.length; i++)
			tabs[i] = addButton(context, TAB + i, names[i], 200 + i * 240, 110);
		String[] languages = context.getResources().getStringArray(R.array.languages);
		for (int i = 0; i < languages.length; i++)
			addButton(context, i, languages[i], 80 + i * 230, 300);
		// The layer opens on tab 0, with that tab's button disabled.
		switchContent(0);
	}

	private Button addButton(Context context, int id, String text, int x, int y) {
		Button b = new Button(context);
		b.setId(id);
		b.setText(text);
		b.setTextSize(Common.fontSize + 4);
		b.setLayoutParams(new AbsoluteLayout.LayoutParams(Constant.toActualW(200), Constant.toActualH(100),
				Constant.toActualW(x), Constant.toActualH(y)));
		b.setOnClickListener(this);
		mView.addView(b);
		return b;
	}

	public void onClick(View v) {
		if (v.getId() >= TAB) {
			Message msg = Message.obtain();
			msg.what = 37;
			msg.arg1 = 41;
			msg.arg2 = v.getId() - TAB;
			Common.getInstance(null).sendMessage(msg);
		} else {
			// Tab 1 with language 2 gives board 7.
			Common.curRankItem = tab * 5 + v.getId();
			Common.getInstance(null).changeContent(8);
		}
	}

	/** Shows the boards of tab t; its own tab button is the one that can't be pressed. */
	public void switchContent(int t) {
		tab = t;
		for (int i = 0; i < tabs.length; i++)
			tabs[i].setEnabled(i != t);
	}

	public void exitClear() {
		mView.removeAllViews();
	}
}
