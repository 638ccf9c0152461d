/*
 * An image view placed and sized in design units, which Constant turns into pixels; its background
 * swaps to a pressed image while it is touched.
 */
package teldalor.app.inandon.myview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.AbsoluteLayout;

import teldalor.app.inandon.util.Constant;

/** An image button laid out in design units; id is its click id. */
public class IView extends View {
	public IView(Context context, int id, int x, int y, int w, int h, int normalRes, int pressedRes) {
		super(context);
		setId(id);
		setClickable(true);
		setLayoutParams(new AbsoluteLayout.LayoutParams(Constant.toActualW(w), Constant.toActualH(h),
				Constant.toActualW(x), Constant.toActualH(y)));
		setDrawable(normalRes, pressedRes);
	}

	public void setDrawable(int normalRes, int pressedRes) {
		setBackgroundDrawable(pressable(getResources(), normalRes, pressedRes));
	}

	/** normalRes, and pressedRes while pressed. */
	public static Drawable pressable(Resources res, int normalRes, int pressedRes) {
		StateListDrawable d = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, and the empty set matches every
		// state, so the pressed entry must come first or it would never show.
		d.addState(new int[] {android.R.attr.state_pressed}, res.getDrawable(pressedRes));
		d.addState(new int[0], res.getDrawable(normalRes));
		return d;
	}
}
