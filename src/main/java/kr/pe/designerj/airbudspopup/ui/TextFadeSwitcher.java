/*
 * A TextSwitcher that cross-fades between two TextView children built from one layout. setLayout
 * must run before any setText, since setText reads the current child as a TextView.
 */
package kr.pe.designerj.airbudspopup.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

public class TextFadeSwitcher extends TextSwitcher {
	public TextFadeSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInAnimation(context, android.R.anim.fade_in);
		setOutAnimation(context, android.R.anim.fade_out);
	}

	// Makes both children from the layout, which holds one TextView
	public void setLayout(final int layout) {
		setFactory(new ViewFactory() {
			@Override
			public View makeView() {
				return LayoutInflater.from(getContext()).inflate(layout, TextFadeSwitcher.this, false);
			}
		});
	}

	public void setText(int resId) {
		// The resolved text goes through the same equality check.
		setText(getContext().getText(resId));
	}

	// The status refreshes every 100 ms, so the shown text must not restart its fade
	@Override
	public void setText(CharSequence text) {
		// For example, two refreshes with the same text fade only once, and the hidden child keeps
		// the earlier text.
		if (TextUtils.equals(((TextView) getCurrentView()).getText(), text)) return;

		// The child after the displayed one takes the text and fades in
		((TextView) getChildAt(1 - getDisplayedChild())).setText(text);
		showNext();
	}
}
