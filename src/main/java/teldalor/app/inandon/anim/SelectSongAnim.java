package teldalor.app.inandon.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import teldalor.app.inandon.HomeActivity;

/** Moves a picked row from where it was to the selected-songs counter, shrinking it. */
public class SelectSongAnim extends Animation {
	private int dx;
	private int dy;

	public SelectSongAnim(long duration) {
		setDuration(duration);
	}

	/** The row's place at the start, px. */
	public void setRawValue(int x, int y) {
		// Computed once, so it must be called before the animation starts; otherwise the row only
		// shrinks in place.
		dx = HomeActivity.selectedDstX - x;
		dy = HomeActivity.selectedDstY - y;
	}

	protected void applyTransformation(float t, Transformation tr) {
		// Halfway through (t 0.5), the row is half size and has moved dx/2, dy/2.
		tr.getMatrix().setScale(1 - t, 1 - t);
		tr.getMatrix().postTranslate(dx * t, dy * t);
	}
}
