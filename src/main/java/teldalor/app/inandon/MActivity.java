package teldalor.app.inandon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import teldalor.app.inandon.util.Common;

/**
 * Base of every screen: the screen that resumed last is the target of Common.sendMessage. Message
 * 13 is a toast, 36 re-arms the double-back exit, and any other goes to handleMyMsg.
 */
public class MActivity extends Activity {
	protected int exitCnt = 0;
	/**
	 * Bound to the main looper, so messages sent from service threads are handled on the UI
	 * thread.
	 */
	public Handler globalHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 13) {
				String text = getString(msg.arg2) + (msg.obj == null ? "" : msg.obj);
				// arg1 1 gives a long toast; any other value gives a short one.
				Toast.makeText(MActivity.this, text, msg.arg1 == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			} else if (msg.what == 36) {
				exitCnt = 0;
			} else {
				handleMyMsg(msg);
			}
		}
	};

	public void handleMyMsg(Message msg) {
	}

	protected void onResume() {
		super.onResume();
		// Resuming makes this screen the target of Common's messages.
		Common.getInstance(this);
	}
}
