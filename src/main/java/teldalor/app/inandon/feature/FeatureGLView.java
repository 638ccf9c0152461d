/*
 * A row of feature icons whose clicks become message 37 with the icon's id as arg1, except the
 * drink icon, which only sets Common.drinkDegree to 1.
 */
package teldalor.app.inandon.feature;

import android.content.Context;
import android.os.Message;
import android.view.View;

import teldalor.app.inandon.R;
import teldalor.app.inandon.myview.MAbsoluteLayout;
import teldalor.app.inandon.util.Common;

/** Features: lights (37/20), scenes (37/21), atmosphere (37/22), drink and settings (37/7). */
public class FeatureGLView extends MAbsoluteLayout implements View.OnClickListener {
	/**
	 * Kept apart from the other ids (20, 21, 22, 7), because onClick recognises the drink icon by
	 * this id.
	 */
	private static final int DRINK = 9;
	/**
	 * Each row is {click id, image, pressed image}; addIcons places row i at x = 65 + i * 235.
	 */
	private static final int[][] ICONS = {{20, R.drawable.feature_light, R.drawable.feature_light_click},
			{21, R.drawable.feature_scene, R.drawable.feature_scene_click},
			{22, R.drawable.feature_atmosphere, R.drawable.feature_atmosphere_click},
			{DRINK, R.drawable.feature_drink, R.drawable.feature_drink_click}, {7, R.drawable.feature_setting, R.drawable.feature_setting_click}};

	public FeatureGLView(Context context, int x, int y, int w, int h) {
		super(context, x, y, w, h);
		addIcons(ICONS, this);
	}

	public void onClick(View v) {
		if (v.getId() == DRINK) {
			// SysService asks the box for the drink service.
			Common.drinkDegree = 1;
			return;
		}
		Message msg = Message.obtain();
		msg.what = 37;
		msg.arg1 = v.getId();
		Common.getInstance(null).sendMessage(msg);
	}

	public void exitClear() {
		removeAllViews();
	}
}
