package teldalor.app.inandon.myview;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

import teldalor.app.inandon.util.Constant;

public class MAbsoluteLayout extends AbsoluteLayout {
	public MAbsoluteLayout(Context context) {
		super(context);
	}

	/** A layer at x, y of size w x h, in design units. */
	public MAbsoluteLayout(Context context, int x, int y, int w, int h) {
		super(context);
		setLayoutParams(new AbsoluteLayout.LayoutParams(Constant.toActualW(w), Constant.toActualH(h),
				Constant.toActualW(x), Constant.toActualH(y)));
	}

	/** A row of 200x200 icons, each {click id, image, pressed image}. */
	protected void addIcons(int[][] icons, View.OnClickListener listener) {
		for (int i = 0; i < icons.length; i++) {
			// Icons are 200 wide with a gap of 35, at y 170. The fifth icon is at x 65 + 4 * 235 =
			// 1005 and ends at 1205.
			IView icon = new IView(getContext(), icons[i][0], 65 + i * 235, 170, 200, 200, icons[i][1], icons[i][2]);
			icon.setOnClickListener(listener);
			addView(icon);
		}
	}
}
