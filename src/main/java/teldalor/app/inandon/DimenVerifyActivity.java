package teldalor.app.inandon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import teldalor.app.inandon.service.SysService;
import teldalor.app.inandon.util.Common;

/** Connects by the room's QR code "IP ROOM MODE", read by the scanner app. */
public class DimenVerifyActivity extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Request code 0 is not checked in onActivityResult, so any result that comes back here is
		// taken as the scan.
		startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 0);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			String text = data.getStringExtra("SCAN_RESULT");
			Common.dimenInfo = text.getBytes();
			// The first space-separated word of the scan is kept as the test address; the whole
			// text stays in dimenInfo.
			Common.networkTestIP = text.split(" ")[0].getBytes();
			Common.ifBackFromCamera = true;
			// Stops the room search; SysService sends its test packet to that address.
			Common.ctlRequestDegree = 4;
			if (SysService.gService != null)
				SysService.gService.putTask(new byte[] {2, 64});
		}
		// Closes on a cancelled scan too.
		finish();
	}
}
