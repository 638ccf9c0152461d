package teldalor.app.inandon.drink;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import teldalor.app.inandon.R;
import teldalor.app.inandon.util.Common;

/** Shown while the drink service is connected; closing it ends the session. */
public class DrinkActivity extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.drink_connected);
		text.setTextSize(Common.fontSize + 6);
		setContentView(text);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Runs on every close, back included, so the drink session ends with the screen.
		Common.drinkDegree = 0;
	}
}
