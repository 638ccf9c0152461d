/*
 * Drives the content views from the home screen and checks what each shows: the song list, singers
 * with their photos, the ranking boards, the feature and fan icons, and rebuilding after the
 * activity is stopped and started. Views are opened by clicking a home icon id and left with the
 * back key or the back button. The expected songs are read from Common.songArr, so the checks hold
 * for whichever song file was loaded. Connected tests also check what reached the KtvBox: selected
 * song numbers and collection files.
 */
package teldalor.app.inandon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import teldalor.app.inandon.feature.FeatureGLView;
import teldalor.app.inandon.home.HomeGLView;
import teldalor.app.inandon.myview.MAbsoluteLayout;
import teldalor.app.inandon.singer_song.SongItemView;
import teldalor.app.inandon.util.Common;
import teldalor.app.inandon.util.Constant;
import teldalor.app.inandon.util.Convert;

public class ContentTest extends Host {
	/**
	 * Clicks the home icon with that view id and runs the looper, so the new view is in place
	 * before any check.
	 */
	private void open(int icon) {
		children(HomeGLView.class).get(0).findViewById(icon).performClick();
		idle();
	}

	private void back() {
		home.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		idle();
	}

	private ListView list() {
		return children(ListView.class).get(0);
	}

	/**
	 * Reads the activity's private navigation TextView by reflection.
	 */
	private String navigation() {
		return ((TextView) ReflectionHelpers.getField(home.get(), "navigation")).getText().toString();
	}

	@Test
	public void homeIconsOpenTheirViewsAndBackReturns() throws Exception {
		offline();
		// Icon 2 opens view 2, which lists all 1201 asset songs.
		open(2);
		assertEquals(2, Common.curViewId);
		assertEquals(home.get().getString(R.string.all_songs), navigation());
		assertEquals(1201, list().getCount());
		back();
		// Each icon id from 3 to 6 opens the view with that same number, and the back button must
		// return to view 1 with exactly one HomeGLView, not one more per round.
		for (int view : new int[] {3, 4, 5, 6}) {
			open(view);
			assertEquals(view, Common.curViewId);
			((View) ReflectionHelpers.getField(home.get(), "btn_back")).performClick();
			idle();
			assertEquals(1, Common.curViewId);
			assertEquals(1, children(HomeGLView.class).size());
		}
	}

	@Test
	public void aSongTapSelectsItOnTheBoxAndALongTapCollectsIt() throws Exception {
		connected();
		open(2);
		ListView list = list();
		// A ListView in Robolectric has no child views until it is populated, so getChildAt(0)
		// would be null without this.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		waitFor(() -> box.selected.contains(Common.getSongNo(Common.songArr, 0)));
		// The animated row must show the same text as the tapped song's record.
		TextView flying = ((SongItemView) ReflectionHelpers.getField(home.get(), "songAnimView")).mView;
		assertEquals(Common.songText(Common.songArr, 0), flying.getText().toString());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		// reset leaves myColRegNo at 0, so the long tap writes to love0.txt; one collected song
		// makes the file exactly one 130-byte record long.
		File collection = new File(boxDir, "mnt/vod_800s/collection/love0.txt");
		waitFor(() -> collection.length() == Constant.SONG_ITEM_SIZE);
		waitForToast(R.string.collected);
	}

	@Test
	public void singersComeFromTheAssetSongsShowPhotosAndOpenTheirSongs() throws Exception {
		offline();
		String first = Common.getSinger(Common.songArr, 0);
		new File(Common.inandon_dir).mkdirs();
		// The first singer gets a photo by copying the logo under its name; the second row is
		// expected to have no drawable, so its singer must differ from the first and have no
		// photo.
		Files.copy(Paths.get("src/main/assets/logo.jpg"), Paths.get(Common.inandon_dir + first + ".jpg"));
		open(3);
		ListView singers = list();
		assertTrue(singers.getCount() > 10);
		assertNotNull(((TextView) singers.getAdapter().getView(0, null, singers)).getCompoundDrawables()[0]);
		assertNull(((TextView) singers.getAdapter().getView(1, null, singers)).getCompoundDrawables()[0]);
		singers.performItemClick(null, 0, 0);
		idle();
		assertEquals(2, Common.curViewId);
		assertTrue(navigation().endsWith(">" + first));
		assertTrue(Common.firResultCnt > 0);
		// Every index in firResultArr must point to a gTempArr record of the chosen singer.
		for (int i = 0; i < Common.firResultCnt; i++)
			assertEquals(first, Common.getSinger(Common.gTempArr, Common.firResultArr[i]));
		back();
		assertEquals(3, Common.curViewId);
		// Back must show the earlier singer list itself, not a new one.
		assertSame(singers, list());
	}

	/**
	 * Sort key of a record. For the hit board it is bytes 6 and 7 read big-endian, so 0x01 and
	 * 0x2C give 300; otherwise it is the song number parsed from bytes 0 to 4.
	 */
	private int key(int rec, boolean hot) {
		int off = rec * Constant.SONG_ITEM_SIZE;
		return hot ? Convert.byteToInt(Common.songArr[off + 6]) << 8 | Convert.byteToInt(Common.songArr[off + 7])
				: Integer.parseInt(Common.getSongNo(Common.songArr, rec));
	}

	/**
	 * A board must be view 8 with 20 rows, every row of the given language byte at offset 5, keys
	 * never rising from one row to the next, and the first row holding the highest key of all
	 * records in that language.
	 */
	private void checkBoard(int language, boolean hot) {
		assertEquals(8, Common.curViewId);
		assertEquals(20, list().getCount());
		for (int i = 0; i < 20; i++) {
			int rec = Common.firResultArr[i];
			assertEquals(language, Common.songArr[rec * Constant.SONG_ITEM_SIZE + 5]);
			assertTrue(i == 0 || key(Common.firResultArr[i - 1], hot) >= key(rec, hot));
		}
		int best = 0;
		for (int rec = 0; rec < Common.songArrCnt; rec++)
			if (Common.songArr[rec * Constant.SONG_ITEM_SIZE + 5] == language)
				best = Math.max(best, key(rec, hot));
		assertEquals(best, key(Common.firResultArr[0], hot));
	}

	@Test
	public void rankingBoardsListTheTop20AndAPickSelectsOnTheBox() throws Exception {
		connected();
		open(4);
		MAbsoluteLayout ranking = children(MAbsoluteLayout.class).get(0);
		// After 101 is clicked it is disabled and 100 enabled, and the next board is checked by
		// number rather than by hits.
		ranking.findViewById(101).performClick();
		idle();
		assertTrue(!ranking.findViewById(101).isEnabled() && ranking.findViewById(100).isEnabled());
		ranking.findViewById(2).performClick();
		idle();
		assertEquals(7, Common.curRankItem);
		checkBoard(2, false);
		back();
		assertEquals(4, Common.curViewId);
		// The layout is looked up again after back instead of reusing the earlier reference; the
		// next board is checked by hits.
		ranking = children(MAbsoluteLayout.class).get(0);
		ranking.findViewById(0).performClick();
		idle();
		checkBoard(0, true);
		ListView board = children(ListView.class).get(0);
		shadowOf(board).populateItems();
		board.performItemClick(board.getChildAt(0), 0, 0);
		idle();
		// The tap sends the first board row's song number, not that of record 0.
		waitFor(() -> box.selected.contains(Common.getSongNo(Common.songArr, Common.firResultArr[0])));
		TextView flying = (TextView) ReflectionHelpers.getField(home.get(), "mRankItemRow");
		assertTrue(flying.getText().toString().endsWith(Common.songText(Common.songArr, Common.firResultArr[0])));
	}

	@Test
	public void featureIconsOpenTheirPanelsAndTheDrinkIconAsksForTheService() throws Exception {
		offline();
		open(5);
		FeatureGLView features = children(FeatureGLView.class).get(0);
		// Each pair is an icon id and the arg0 byte its panel is started with; here the byte
		// equals the id, 20 being 0x14.
		int[][] panels = {{20, 0x14}, {21, 0x15}, {22, 0x16}, {7, 0x07}};
		for (int[] p : panels) {
			features.findViewById(p[0]).performClick();
			idle();
			// getNextStartedActivity takes the intent off the queue, so each round reads only its
			// own icon's start.
			assertEquals(p[1], shadowOf(app).getNextStartedActivity().getByteExtra("arg0", (byte) 0));
		}
		features.findViewById(9).performClick();
		// No looper run is needed: the click sets drinkDegree at once.
		assertEquals(1, Common.drinkDegree);
	}

	@Test
	public void fansTakeTheMemberNumberAndOpenTheCollection() throws Exception {
		offline();
		open(6);
		LinearLayout fans = children(LinearLayout.class).get(0);
		((EditText) fans.getChildAt(0)).setText("42");
		// Setting the text is enough to change myColRegNo; no button is pressed.
		assertEquals(42, Common.myColRegNo);
		fans.getChildAt(1).performClick();
		idle();
		// 0x12 is 18, the same arg that PanelTest uses for the collection panel.
		assertEquals(0x12, shadowOf(app).getNextStartedActivity().getByteExtra("arg0", (byte) 0));
	}

	@Test
	public void leavingAndComingBackRebuildsTheViewOnShowOnce() throws Exception {
		offline();
		// Stopping removes the home view, and starting again must add exactly one back.
		home.pause().stop();
		assertEquals(0, children(HomeGLView.class).size());
		home.start().resume();
		assertEquals(1, children(HomeGLView.class).size());
		open(5);
		home.pause().stop().start().resume();
		// A stop and start while a feature or ranking view is open must rebuild that view once,
		// not twice.
		assertEquals(1, children(FeatureGLView.class).size());
		back();
		open(4);
		home.pause().stop().start().resume();
		assertEquals(1, children(MAbsoluteLayout.class).size());
	}
}
