/*
 * Runs HomeActivity and its service against a KtvBox on loopback and checks the connect path: the
 * splash and room search at start, the offline entry when Wi-Fi is down, room picking and code
 * checks, typing an address by the menu key, the remote buttons, and the back-key exit. Each test
 * goes through Host, which resets the shared Common state and starts the activity and service. The
 * box is started with the code "12345", so only that code passes the check.
 */
package teldalor.app.inandon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import teldalor.app.inandon.home.HomeGLView;
import teldalor.app.inandon.myview.IView;
import teldalor.app.inandon.service.SysService;
import teldalor.app.inandon.util.Common;

public class ConnectTest extends Host {
	/**
	 * Sets the text of the latest dialog's custom view, which must be an EditText, then presses
	 * its positive button and runs the main looper so the answer is handled before the next step.
	 */
	private static void type(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void startShowsSplashButtonsAndChooserAndSearchesRooms() throws Exception {
		startBox();
		start(true);
		assertEquals(16, children(IView.class).size());
		// The splash is taken as the second-to-last direct child of the main layout.
		View splash = children(View.class).get(children(View.class).size() - 2);
		assertTrue(splash.getBackground() instanceof BitmapDrawable);
		assertEquals(2, children(AbsoluteLayout.class).get(0).getChildCount());
		// gService is set once Host has built and created the service from the started intent.
		assertTrue(SysService.gService != null);
		waitFor(() -> Common.ktvArray.contains("127.0.0.1"));
	}

	@Test
	public void wifiDownEntersOfflineWithTheAssetSongs() throws Exception {
		// No box is started, because a disconnected Wi-Fi never reaches the room search.
		start(false);
		waitForDialog(R.string.wifi_not_connected);
		// The negative button enters without a box, and the songs come from the asset list, 1201
		// records.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, Common.curViewId);
		assertEquals(1, children(HomeGLView.class).size());
		assertEquals(1201, Common.songArrCnt);
		assertEquals(3, Common.ktv_mode);
	}

	@Test
	public void searchPickAndVerifyConnects() throws Exception {
		startBox();
		start(true);
		// The room chooser is told apart from other dialogs by its view, a ScrollView that holds a
		// RadioGroup with one button per room.
		waitFor(() -> dialog() != null && shadowOf(dialog()).getView() instanceof ScrollView);
		RadioGroup rooms = (RadioGroup) ((ScrollView) shadowOf(dialog()).getView()).getChildAt(0);
		assertEquals("127.0.0.1", ((TextView) rooms.getChildAt(0)).getText());
		// check takes a view id, so this relies on the first room's button having id 0.
		rooms.check(0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The code is typed only once the service has reached degree 2.
		waitFor(() -> Common.ctlRequestDegree == 2);
		// Four digits fail the length check; five wrong digits fail the code check; only the box's
		// own "12345" passes.
		type("1234");
		waitForDialog(R.string.error_verification_length);
		type("54321");
		waitForDialog(R.string.error_verification);
		type("12345");
		waitForDialog(R.string.success_to_verify);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, Common.curViewId);
		assertEquals("127.0.0.1", Common.s_server_ip);
		waitForToast(R.string.update_song_file);
	}

	@Test
	public void noBoxShowsCannotFindRooms() throws Exception {
		// With no box on loopback the search finds nothing and ends in this dialog.
		start(true);
		waitForDialog(R.string.cannot_find_rooms);
	}

	@Test
	public void menuKeyChecksTheAddressAndConnectsToIt() throws Exception {
		startBox();
		HomeActivity activity = start(true);
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		// An address of three parts is refused with a toast, and no verification prompt follows.
		type("127.0.0");
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.ip_format_err)));
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		type("127.0.0.1");
		waitForDialog(R.string.please_input_verification);
		waitFor(() -> Common.ctlRequestDegree == 2);
		type("12345");
		waitForDialog(R.string.success_to_verify);
		assertEquals("127.0.0.1", Common.s_server_ip);
	}

	@Test
	public void remoteButtonsDriveTheBoxAndTheStatusShows() throws Exception {
		connected();
		TextView volume = children(TextView.class).get(0);
		// a person's clicks are further apart than the service's 200 ms turn
		button(6).performClick();
		// Each click waits for its new icon before the next click, so two presses never fall into
		// one service turn.
		waitFor(() -> shownRes(button(6)) == R.drawable.pause);
		button(4).performClick();
		waitFor(() -> shownRes(button(4)) == R.drawable.mute);
		button(1).performClick();
		waitFor(() -> shownRes(button(1)) == R.drawable.accompany);
		button(9).performClick();
		// Button 9 raises the shown volume to 11, and button 10 lowers it back to 10.
		waitFor(() -> "11".equals(volume.getText().toString()));
		button(10).performClick();
		waitFor(() -> "10".equals(volume.getText().toString()));
		box.selected.add("10001");
		button(5).performClick();
		waitFor(() -> box.played.size() == 1);
		box.playing = false;
		button(7).performClick();
		// The box's playing flag was cleared by hand, so only button 7's command can set it again.
		waitFor(() -> box.playing);
		box.muted = false;
		// No button is pressed here: the mute icon must follow the box's own state.
		waitFor(() -> shownRes(button(4)) == R.drawable.voice);
	}

	@Test
	public void backOnHomeArmsTheExitAndMessage36RearmsIt() throws Exception {
		HomeActivity activity = offline();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, activity.exitCnt);
		idle();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.again_eixt_app)));
		// idleFor moves the looper clock 4 s ahead, which runs the delayed reset of exitCnt
		// without waiting in real time.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(0, activity.exitCnt);
	}
}
