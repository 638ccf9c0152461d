package teldalor.app.inandon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.KtvBox;
import teldalor.app.inandon.myview.IView;
import teldalor.app.inandon.service.SysService;
import teldalor.app.inandon.util.Common;

/**
 * The host's part, for the tests and the start: Wi-Fi (its IP always 127.0.0.1, so the room search
 * stays on loopback), HomeActivity, SysService built from the intent that it started, the box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	/**
	 * JUnit makes a new instance for each test, so these are null until start or startBox runs;
	 * within one test start may run more than once.
	 */
	protected ActivityController<HomeActivity> home;
	protected ServiceController<SysService> service;
	protected KtvBox box;
	protected File boxDir;
	protected Application app;

	/** Common as a new process has it. */
	private static void reset() {
		// Every field a test reads is put back here, so a value left by one test cannot make the
		// next one pass or fail.
		Common.ktv_mode = 0;
		Common.s_server_ip = Common.n_server_ip = null;
		Common.ktvArray.clear();
		Common.roomId = -1;
		Common.ctlRequestDegree = 0;
		Common.ifFirstEnter = true;
		Common.ifBackFromCamera = false;
		Common.testNewIPStartTime = 0;
		Common.networkTestIP = Common.dimenInfo = Common.verification = null;
		Common.drinkDegree = Common.myColRegNo = Common.searchRoomStartCnt = 0;
		Common.curViewId = 0;
		Common.lastViewId = -1;
		Common.songArr = null;
		Common.songArrCnt = Common.singerArrCnt = Common.firResultCnt = 0;
		// inandon_dir is set again for each test's external storage folder; songs saved there by
		// one start are read by the next start in the same test.
		Common.inandon_dir = Environment.getExternalStorageDirectory() + "/inandon/";
	}

	/**
	 * A second start in one test, such as offline after connected, first destroys the old service
	 * so that only one service runs.
	 */
	protected HomeActivity start(boolean wifiUp) throws Exception {
		if (service != null)
			service.destroy();
		reset();
		app = RuntimeEnvironment.getApplication();
		// The Wi-Fi info is given the state as both its detailed and its plain value, so both read
		// the same.
		NetworkInfo.State state = wifiUp ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		// Robolectric only records startService calls, so the service is built here from the
		// intent the activity's setup sent and then started by hand.
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		Intent intent = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(SysService.class, intent).create().startCommand(0, 1);
		return home.get();
	}

	/** As if the room's code had been verified: connected to the box on 127.0.0.1. */
	protected HomeActivity connected() throws Exception {
		startBox();
		HomeActivity activity = start(true);
		// These fields are set as a successful verification leaves them, skipping the room search
		// and code dialogs.
		Common.ktv_mode = 1;
		Common.s_server_ip = "127.0.0.1";
		Common.ifFirstEnter = false;
		Common.ctlRequestDegree = 4;
		// Loads the asset songs into Common, since the skipped steps would have loaded them
		// otherwise.
		Common.getInstance(null).readSongsFromFile(new File("src/main/assets/song.txt"), false);
		// View 1 is the home view; the idle that follows lets it be built before the test goes on.
		Common.getInstance(null).changeContent(1);
		idle();
		return activity;
	}

	/** Wi-Fi down, then the error dialog's "直接进入". */
	protected HomeActivity offline() throws Exception {
		HomeActivity activity = start(false);
		// Any dialog counts here, since with Wi-Fi down the first dialog shown is the
		// not-connected error.
		waitFor(() -> dialog() != null);
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		return activity;
	}

	protected KtvBox startBox() throws Exception {
		// A fresh folder on each call keeps files from one test out of the next.
		boxDir = Files.createTempDirectory("box").toFile();
		// The box's code is "12345", the one the tests type to pass verification.
		box = new KtvBox(boxDir, "12345", false).start();
		return box;
	}

	@After
	public void stop() {
		// Destroys the service and stops the box, so the next test's start begins with neither
		// still running.
		if (service != null)
			service.destroy();
		if (box != null)
			box.stop();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until cond holds, 15 s at most. */
	protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// The limit is in real time, not looper time: the conditions wait on other threads.
		long end = System.currentTimeMillis() + 15000;
		// Idles once before the first check, then on each round checks the time limit, sleeps 50
		// ms and idles again, so about 300 rounds at most.
		for (idle(); !cond.getAsBoolean(); idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	protected static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog reads as null, so an old dialog cannot satisfy a wait.
		return d != null && d.isShowing() ? d : null;
	}

	/** Title and message of a dialog (the room picker's title is a view of its own). */
	protected static String message(AlertDialog d) {
		View custom = shadowOf(d).getCustomTitleView();
		CharSequence title = custom == null ? shadowOf(d).getTitle() : ((TextView) custom.findViewById(R.id.title_ktv_mode)).getText();
		// Gives "title: message", so a resource text found in either part matches in
		// waitForDialog.
		return title + ": " + shadowOf(d).getMessage();
	}

	protected void waitForDialog(int resId) throws InterruptedException {
		String text = app.getString(resId);
		waitFor(() -> dialog() != null && message(dialog()).contains(text));
	}

	protected void waitForToast(int resId) throws InterruptedException {
		String text = app.getString(resId);
		waitFor(() -> ShadowToast.showedToast(text));
	}

	/** The control button with that click id. */
	protected IView button(int id) {
		// Reads the activity's private mIViews array and returns null when no button has that id.
		for (IView v : (IView[]) ReflectionHelpers.getField(home.get(), "mIViews"))
			if (v.getId() == id)
				return v;
		return null;
	}

	/** The image that a control button shows now. */
	protected static int shownRes(IView button) {
		// Gives the resource id of the image for the drawable's current state, so a changed icon
		// shows as a different id.
		return shadowOf(((StateListDrawable) button.getBackground()).getCurrent()).getCreatedFromResId();
	}

	/** The direct children of the main layout that are of type c. */
	protected <T> ArrayList<T> children(Class<T> c) {
		// The first child of the content frame is the main layout; only its direct children are
		// searched, in order.
		ViewGroup layout = (ViewGroup) ((ViewGroup) home.get().findViewById(android.R.id.content)).getChildAt(0);
		ArrayList<T> found = new ArrayList<T>();
		for (int i = 0; i < layout.getChildCount(); i++)
			if (c.isInstance(layout.getChildAt(i)))
				found.add(c.cast(layout.getChildAt(i)));
		return found;
	}
}
