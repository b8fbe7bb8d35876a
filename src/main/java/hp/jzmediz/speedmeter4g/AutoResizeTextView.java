/*
 * Shrinks a one-line TextView's text after each layout, one pixel at a time, until the measured
 * text width and line spacing fit inside the padded box or the size reaches the floor.
 */
package hp.jzmediz.speedmeter4g;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that lowers its text size until the text fits its width and height.
 */
public class AutoResizeTextView extends TextView {
	private static final float MIN_TEXT_SIZE = 8;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (width <= 0 || height <= 0)
			return;
		// A copy, so trial sizes are measured without touching the view's own paint until the
		// final size is chosen.
		TextPaint paint = new TextPaint(getPaint());
		String text = getText().toString();
		float size = getTextSize();
		while (size > MIN_TEXT_SIZE
				&& (paint.measureText(text) > width || paint.getFontSpacing() > height)) {
			size--;
			paint.setTextSize(size);
		}
		// Sets the size only when it changed, because setTextSize asks for another layout and this
		// method then runs again; the size is never raised back.
		if (size != getTextSize())
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
