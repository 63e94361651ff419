/*
 * An image view that shows its checked flag as full opacity, or alpha 80 of 255 when unchecked,
 * and starts unchecked.
 */
package kr.pe.designerj.airbudspopup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CheckImageView extends ImageView {
	private boolean checked;

	public CheckImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChecked(false);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		setImageAlpha(checked ? 255 : 80);
	}
}
