package teldalor.app.inandon;

import android.app.Dialog;

import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: runs the app as its host would (Wi-Fi up at 127.0.0.1, HomeActivity shown, SysService
 * started) for -Dseconds (default 30) and prints each dialog and toast. Start the box first.
 */
public class Start extends Host {
	@Test
	public void run() throws Exception {
		start(true);
		System.out.println("HomeActivity shown, SysService running: searching rooms on 127.0.0.255");
		HashSet<Object> seen = new HashSet<Object>();
		// The -Dseconds system property is read with a default of 30, so the loop runs for 30000
		// ms.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
		while (System.currentTimeMillis() < end) {
			idle();
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && seen.add(d))
					System.out.println("dialog: " + message((android.app.AlertDialog) d));
			// The set makes each dialog and toast print only once. A null latest toast is recorded
			// but never printed.
			if (seen.add(ShadowToast.getLatestToast()) && ShadowToast.getLatestToast() != null)
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			Thread.sleep(200);
		}
	}
}
