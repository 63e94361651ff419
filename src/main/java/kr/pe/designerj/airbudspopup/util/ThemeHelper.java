/*
 * Recolours an inflated view tree for the dark theme. The root gets the dark background, every
 * TextView under it the light state list and every CardView the dark card colour. Only modes 1 and
 * 3 take effect here; the widget's modes 2 and 3 are handled by WidgetUpdater.
 */
package kr.pe.designerj.airbudspopup.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

// Dark while the popup's dark theme is on (mode 1 or 3); otherwise the tree stays as inflated
public class ThemeHelper {
	public static final int DARK_BACKGROUND = 0xFF212121;
	private static final int DARK_CARD = 0xFF424242;
	// Disabled rows stay dimmed
	private static final ColorStateList LIGHT_TEXT = new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {}}, new int[] {Color.GRAY, Color.WHITE});

	public static void apply(View root) {
		int mode = Settings.getDarkThemeMode();
		if (mode != 1 && mode != 3) return;

		root.setBackgroundColor(DARK_BACKGROUND);
		paint(root);
	}

	private static void paint(View v) {
		// The checks are independent, so a view of both kinds gets both colours, and the walk then
		// continues into groups.
		if (v instanceof TextView) ((TextView) v).setTextColor(LIGHT_TEXT);
		if (v instanceof CardView) ((CardView) v).setCardBackgroundColor(DARK_CARD);
		if (!(v instanceof ViewGroup)) return;
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) paint(((ViewGroup) v).getChildAt(i));
	}
}
