/*
 * Checks the panels that HomeActivity starts in FloatActivity: selected and played songs, the
 * collection, light, scene and atmosphere commands, and the update, photo and reset actions. A
 * panel is opened by a control button or by passing message 37 with the panel's arg to
 * handleMyMsg, then the started intent is built into a FloatActivity. Each test reaches the box
 * through connected, puts files or song numbers into the KtvBox, and waits for the list or the box
 * to show the change. Records are taken from the asset song file in 130-byte steps.
 */
package teldalor.app.inandon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import teldalor.app.inandon.service.SysService;
import teldalor.app.inandon.util.Common;
import teldalor.app.inandon.util.Constant;

public class PanelTest extends Host {
	/** The panel that HomeActivity started last, shown. */
	private ViewGroup panel() {
		// Takes the last intent HomeActivity started and sets up a FloatActivity from it,
		// returning its root view.
		FloatActivity f = Robolectric.buildActivity(FloatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		return (ViewGroup) ((ViewGroup) f.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The panel that HomeActivity opens on 37/arg1. */
	private ViewGroup panel(int arg1) {
		Message msg = Message.obtain();
		msg.what = 37;
		msg.arg1 = arg1;
		home.get().handleMyMsg(msg);
		return panel();
	}

	private static String row(ListView list, int pos) {
		return list.getAdapter().getItem(pos).toString();
	}

	/**
	 * Bytes of records from up to, not including, to; records(0, 2) gives the first 260 bytes.
	 */
	private static byte[] records(int from, int to) throws Exception {
		byte[] songs = Files.readAllBytes(Paths.get("src/main/assets/song.txt"));
		return Arrays.copyOfRange(songs, from * Constant.SONG_ITEM_SIZE, to * Constant.SONG_ITEM_SIZE);
	}

	private File boxFile(String path) {
		// Creates the parent folders, so a test can write the file at once.
		File f = new File(boxDir, "mnt/vod_800s/" + path);
		f.getParentFile().mkdirs();
		return f;
	}

	@Test
	public void selectedSongsAreListedAndATapDeletesOne() throws Exception {
		connected();
		String first = Common.getSongNo(Common.songArr, 0);
		box.selected.addAll(Arrays.asList(first, Common.getSongNo(Common.songArr, 1)));
		// Button 8 opens the selected-songs panel; the list is then filled from the box, so the
		// count is waited for.
		button(8).performClick();
		ListView list = (ListView) panel().getChildAt(0);
		waitFor(() -> list.getCount() == 2);
		assertEquals(Common.songText(Common.songArr, 0), row(list, 0));
		list.performItemClick(null, 0, 0);
		// A tap removes the song both from the box and from the list, leaving the second song in
		// the first row.
		waitFor(() -> list.getCount() == 1 && !box.selected.contains(first));
		assertEquals(Common.songText(Common.songArr, 1), row(list, 0));
	}

	@Test
	public void aSongGoesToPlayedOnNextAndATapSelectsItAgain() throws Exception {
		connected();
		String first = Common.getSongNo(Common.songArr, 0);
		box.selected.add(first);
		button(5).performClick();
		// Button 5 moves the selected song to played, leaving nothing selected.
		waitFor(() -> box.played.contains(first) && box.selected.isEmpty());
		button(12).performClick();
		ListView list = (ListView) panel().getChildAt(0);
		waitFor(() -> list.getCount() == 1);
		assertEquals(Common.songText(Common.songArr, 0), row(list, 0));
		list.performItemClick(null, 0, 0);
		waitFor(() -> box.selected.contains(first));
	}

	@Test
	public void theCollectionIsListedGrowsAndShrinks() throws Exception {
		connected();
		// With member number 7 the panel reads love7.txt, which is given two records.
		Common.myColRegNo = 7;
		Files.write(boxFile("collection/love7.txt").toPath(), records(0, 2));
		ListView list = (ListView) panel(18).getChildAt(0);
		waitFor(() -> list.getCount() == 2);
		// The task is two header bytes followed by one 130-byte record, the third song, 132 bytes
		// in all; the list must then grow to 3.
		byte[] add = new byte[2 + Constant.SONG_ITEM_SIZE];
		add[0] = 2;
		add[1] = 18;
		System.arraycopy(Common.songArr, 2 * Constant.SONG_ITEM_SIZE, add, 2, Constant.SONG_ITEM_SIZE);
		SysService.gService.putTask(add);
		waitFor(() -> list.getCount() == 3);
		assertEquals(Common.songText(Common.songArr, 2), row(list, 2));
		// A long tap on the first row removes it, so the former second song moves to the top.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		waitFor(() -> list.getCount() == 2 && row(list, 0).equals(Common.songText(Common.songArr, 1)));
		// Member 8 has no file on the box, so its panel must stay empty without a failure toast.
		Common.myColRegNo = 8;
		ListView empty = (ListView) panel(18).getChildAt(0);
		// Nothing shows when an empty list is done loading, so the test waits a fixed second
		// before checking.
		Thread.sleep(1000);
		idle();
		assertEquals(0, empty.getCount());
		assertFalse(ShadowToast.showedToast(app.getString(R.string.failed_to_update_file)));
	}

	@Test
	public void lightSceneAndAtmosphereButtonsSendTheirCommands() throws Exception {
		connected();
		// Each row is a panel arg, its button count, and the command that its last button must
		// send to the box.
		int[][] groups = {{20, 6, SysService.BLIGHT_CLOSE}, {21, 6, SysService.BSCENE_EXIT}, {22, 3, SysService.BHURRAY}};
		for (int[] g : groups) {
			ViewGroup buttons = panel(g[0]);
			assertEquals(g[1], buttons.getChildCount());
			buttons.getChildAt(g[1] - 1).performClick();
			waitFor(() -> box.effect == g[2]);
		}
	}

	@Test
	public void updateSongsConvertsKoreanSavesAndTheNextStartLoadsIt() throws Exception {
		connected();
		byte[] songs = records(0, 2);
		// The second record's name field, bytes 8 to 69, is cleared, then the EUC-KR name is
		// written at its start so the update has to convert it.
		Arrays.fill(songs, Constant.SONG_ITEM_SIZE + 8, Constant.SONG_ITEM_SIZE + 70, (byte) 0);
		byte[] korean = "사랑노래".getBytes("EUC-KR");
		System.arraycopy(korean, 0, songs, Constant.SONG_ITEM_SIZE + 8, korean.length);
		Files.write(boxFile("song.txt").toPath(), songs);
		ViewGroup buttons = panel(7);
		buttons.getChildAt(0).performClick();
		waitForToast(R.string.finished_to_update_songfile);
		assertEquals(2, Common.songArrCnt);
		assertEquals("사랑노래", Common.getSongName(Common.songArr, 1));
		// The update also saves both records to inandon_dir, 260 bytes.
		assertEquals(2 * Constant.SONG_ITEM_SIZE, new File(Common.inandon_dir + "song.txt").length());
		boxFile("song.txt").delete();
		buttons.getChildAt(0).performClick();
		// With the box file gone a second update fails and leaves the loaded songs as they were.
		waitForToast(R.string.failed_to_update_file);
		// offline resets Common and starts again; two songs instead of the 1201 asset songs show
		// the saved file was loaded.
		offline();
		assertEquals(2, Common.songArrCnt);
		assertEquals("사랑노래", Common.getSongName(Common.songArr, 1));
	}

	@Test
	public void singerPhotosAreDownloadedAndShown() throws Exception {
		connected();
		String singer = Common.getSinger(Common.songArr, 0);
		Files.copy(Paths.get("src/main/assets/logo.jpg"), boxFile("singer/" + singer + ".jpg").toPath());
		// The second button of panel 7 copies the box's singer photos into inandon_dir.
		panel(7).getChildAt(1).performClick();
		File photo = new File(Common.inandon_dir + singer + ".jpg");
		waitFor(photo::exists);
		Common.getInstance(home.get()).changeContent(3);
		idle();
		ListView singers = children(ListView.class).get(0);
		assertEquals(singer, ((TextView) singers.getAdapter().getView(0, null, singers)).getText().toString());
		assertNotNull(((TextView) singers.getAdapter().getView(0, null, singers)).getCompoundDrawables()[0]);
	}

	@Test
	public void resetTakesTheDhcpServerAndSearchesAgain() throws Exception {
		connected();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.serverAddress = 0x0100007f;
		shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
		Common.ktvArray.clear();
		panel(7).getChildAt(2).performClick();
		waitFor(() -> Common.ktvArray.contains("127.0.0.1"));
		assertEquals(2, Common.ktv_mode);
		assertEquals("127.0.0.1", Common.n_server_ip);
	}
}
