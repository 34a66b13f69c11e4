/*
 * Launches the app's launcher activity, prints the text of every visible TextView on its first
 * screen, then lays the screen out at 480 by 800 and saves a PNG. The print walk and the
 * screenshot both start from the window's decor view, so they cover the action bar and content
 * together. Hidden views and everything under them are left out of the printout.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app from its launcher entry, as Android does, with the
 * stand-ins running; prints what the first screen shows and saves a screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Starts the server the app talks to before launching, so the first screen's requests get
		// replies.
		Device.StartStandIn();
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = Device.Launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		Print(root);
		// Measures with exact specs so the decor view takes the full 480 by 800 even if it was
		// never laid out at that size; drawing before measure and layout would give an empty or
		// mis-sized picture.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// ARGB_8888 keeps full colour and alpha; the bitmap matches the layout size so nothing is
		// clipped.
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The target directory has to exist, or FileOutputStream throws; try-with-resources closes
		// the file even when compress fails.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	private static void Print(View view) {
		// A hidden view returns at once, so none of its children are printed either.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Buttons are TextViews too and print here; an empty field prints its hint in brackets
			// instead.
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
		}
		if (view instanceof ViewGroup) {
			// Depth first, in child order, so lines follow the screen's view tree.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) Print(((ViewGroup) view).getChildAt(i));
		}
	}
}
