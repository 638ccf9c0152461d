/*
 * Tests the QR-code connection and the drink session through Robolectric, using the helpers and
 * the box inherited from Host. scan() is the shared path: it clicks the chooser's QR button,
 * builds the DimenVerifyActivity from the intent that click started, checks that it asks for a
 * zxing SCAN, and feeds back an answer. The static fields of Common are the state each test
 * asserts on, so every check follows the step that should have set it.
 */
package teldalor.app.inandon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import teldalor.app.inandon.drink.DrinkActivity;
import teldalor.app.inandon.feature.FeatureGLView;
import teldalor.app.inandon.util.Common;

public class QrDrinkTest extends Host {
	/** The chooser's QR button, then the scanner's answer: the text, or null for a cancelled scan. */
	private DimenVerifyActivity scan(String text) {
		// The button is found by view id 2 in the first AbsoluteLayout shown; under Robolectric
		// the click only records the intent, so the activity is built by hand from
		// getNextStartedActivity().
		children(AbsoluteLayout.class).get(0).findViewById(2).performClick();
		DimenVerifyActivity qr = Robolectric.buildActivity(DimenVerifyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Intent scanner = shadowOf(qr).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		// A null text gives RESULT_CANCELED with no data; any other text gives RESULT_OK with it
		// under SCAN_RESULT.
		shadowOf(qr).receiveResult(scanner, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				text == null ? null : new Intent().putExtra("SCAN_RESULT", text));
		// Both answers must finish the activity.
		assertTrue(qr.isFinishing());
		return qr;
	}

	@Test
	public void theQrCodeConnectsToTheBoxItNames() throws Exception {
		startBox();
		start(true);
		scan("127.0.0.1 ROOM S");
		// A good scan must leave ctlRequestDegree at 4 before the verification dialog shows.
		assertEquals(4, Common.ctlRequestDegree);
		waitForDialog(R.string.success_to_verify);
		// Confirming the dialog and idling must switch to view 1 and ktv_mode 1, with the scanned
		// address as server.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, Common.curViewId);
		assertEquals(1, Common.ktv_mode);
		assertEquals("127.0.0.1", Common.s_server_ip);
	}

	@Test
	public void aCancelledScanSetsNothingAndNoAnswerFails() throws Exception {
		// No startBox() here, so nothing answers on the scanned address.
		start(true);
		scan(null);
		assertEquals(0, Common.ctlRequestDegree);
		assertNull(Common.networkTestIP);
		// A second start is needed because the cancelled scan finished its activity; the valid
		// address now fails with a toast and leaves s_server_ip null.
		start(true);
		scan("127.0.0.1 ROOM S");
		waitForToast(R.string.dimen_ip_test_failed);
		assertNull(Common.s_server_ip);
	}

	@Test
	public void theDrinkSessionStaysWhileTheBoxSendsAndEnds() throws Exception {
		connected();
		Common.getInstance(null).changeContent(5);
		idle();
		// The button with id 9 in the first FeatureGLView, then selecting song 0 of songArr, must
		// give the connect toast and start DrinkActivity.
		children(FeatureGLView.class).get(0).findViewById(9).performClick();
		Common.selectSong(Common.songArr, 0);
		waitForToast(R.string.driink_connect_succeed);
		ActivityController<DrinkActivity> drink = Robolectric.buildActivity(DrinkActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		TextView text = (TextView) ((ViewGroup) drink.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.drink_connected), text.getText().toString());
		// Real time must pass for the box's replies to arrive; after 2.5 s and an idle,
		// drinkDegree must be 3.
		Thread.sleep(2500);
		idle();
		assertEquals(3, Common.drinkDegree);
		// Destroying DrinkActivity resets drinkDegree to 0, and the selected song's number must
		// then reach the box.
		drink.pause().stop().destroy();
		assertEquals(0, Common.drinkDegree);
		waitFor(() -> box.selected.contains(Common.getSongNo(Common.songArr, 0)));
		box.playing = true;
		waitFor(() -> shownRes(button(6)) == R.drawable.pause);
		assertFalse(ShadowToast.showedToast(app.getString(R.string.disconnect_from_drink)));
		// With the box up, forcing drinkDegree to 1 brings it back to 3; after box.stop() the same
		// step gives the disconnect toast and then the timeout toast.
		Common.drinkDegree = 1;
		waitFor(() -> Common.drinkDegree == 3);
		box.stop();
		waitForToast(R.string.disconnect_from_drink);
		Common.drinkDegree = 1;
		waitForToast(R.string.connect_drink_timeout);
	}
}
