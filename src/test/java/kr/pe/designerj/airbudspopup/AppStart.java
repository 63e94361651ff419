/*
 * Runs the real activity start on a fixed 411x731 dp xhdpi screen with native rendering. After an
 * optional grant and bind, it reports whether ApplicationClass holds a service, prints the visible
 * texts and draws the decor view into a bitmap.
 */
package kr.pe.designerj.airbudspopup;

import android.graphics.*;
import android.view.*;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

/**
 * The app's start, with Robolectric as the phone; -Dgrant=true grants the three permissions, so the
 * system binds MainService. Prints the main screen's texts and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		// Boolean.getBoolean reads the "grant" system property, which is false when unset.
		if (Boolean.getBoolean("grant")) MainActivityTest.grantAndBind(RuntimeEnvironment.getApplication());
		View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
		System.out.println("MainService bound: " + (ApplicationClass.getMainService() != null));
		print(screen);
		// The bitmap takes the decor view's laid-out size, measured during setup.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/main-screen.png"));
	}

	void print(View v) {
		// An invisible view hides its whole subtree, so nothing under it is printed.
		if (v.getVisibility() != View.VISIBLE) return;
		// Empty texts are skipped, and disabled ones are marked, which shows the locked options.
		if (v instanceof TextView && ((TextView) v).length() > 0) System.out.println(((TextView) v).getText() + (v.isEnabled() ? "" : " (disabled)"));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
