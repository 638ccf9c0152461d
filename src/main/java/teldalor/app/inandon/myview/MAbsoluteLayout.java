package teldalor.app.inandon.myview;

import android.content.Context;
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
}
