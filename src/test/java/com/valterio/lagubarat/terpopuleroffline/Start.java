/*
 * Launches a chosen activity under Robolectric at a fixed phone-sized configuration with native
 * graphics. If a screen was named, it taps the first row of that screen's list and lets half a
 * track's time pass. It then prints the visible texts and saves a PNG of the window.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a user would (README): `mvn -q test -Dtest=Start` opens the launcher;
 * `-Dscreen=Audio544805` opens that screen and taps its first track. It prints the texts on the
 * screen and writes a screenshot to target/<screen>.png. Not one of the tests: the name matches
 * none of the test patterns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		AndroidSystem system = new AndroidSystem();
		String screen = System.getProperty("screen", "").trim();
		// An empty property selects MainActivity. Otherwise the value is a simple class name in
		// MainActivity's package, e.g. "Audio544805" becomes that package plus ".Audio544805".
		String name = screen.isEmpty() ? MainActivity.class.getName() : MainActivity.class.getPackage().getName() + "." + screen;
		Class<? extends Activity> type;
		try {
			// A class that exists but is not an Activity makes asSubclass throw
			// ClassCastException. Only a missing class gets the friendlier message below.
			type = Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(screen + " is not one of the app's screens");
		}
		// Runs the activity through its lifecycle to a resumed, visible state, so its views are
		// laid out.
		Activity activity = Robolectric.buildActivity(type).setup().get();
		system.settle();
		if (!screen.isEmpty()) {
			// The holder for position 0 is null when the list is empty or has not bound a row yet.
			// The check turns that case into a clear failure instead of a NullPointerException.
			RecyclerView.ViewHolder first = ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0);
			if (first == null) {
				throw new AssertionError(screen + " shows no track to play");
			}
			first.itemView.performClick();
			system.settle();
			// Advances by half of AndroidSystem.TRACK_MILLIS after the tap, so the capture is
			// taken partway through, not at the instant of the click.
			system.pass(AndroidSystem.TRACK_MILLIS / 2);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen " + type.getSimpleName() + ":");
		printTexts(root);
		// Sized from the decor view's laid-out size. A zero width or height here would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Named after the activity, e.g. target/MainActivity.png. The target directory must
		// already exist, or FileOutputStream throws.
		File png = new File("target", type.getSimpleName() + ".png");
		OutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first and parents first. It returns early for any view not shown, which
	 * drops whole hidden subtrees. It skips empty TextViews; buttons count as TextViews, so their
	 * labels print too.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
