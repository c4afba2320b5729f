/*
 * start() finds the launcher activity through the package manager, builds it, then polls the main
 * looper until the splash screen starts its successor and builds that one too. launch() prints the
 * class and visible texts of the screen reached and renders its window into a PNG. texts() walks
 * the view tree depth-first, so the printed lines follow the layout's child order.
 */
package com.lornelix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (run only when asked: mvn -q test -Dtest=Launch): with external
 * storage mounted it starts the manifest's MAIN/LAUNCHER entry, lets the splash hand over, prints the
 * screen reached and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		Activity screen = start();
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : texts(screen.getWindow().getDecorView()))
			System.out.println("  " + text);
		View root = screen.getWindow().getDecorView();
		// Uses the decor view's size after setup; NATIVE graphics mode makes draw() paint real
		// pixels into the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/launch.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/** Starts the launcher entry, lets the splash hand over and returns the screen it opens. */
	public static Activity start() throws Exception {
		// Done first so it already holds when the first activity is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// targetActivity is filled only for an activity-alias, so this expects the launcher entry
		// to be an alias and builds the activity it points to.
		ActivityInfo info = pm.getActivityInfo(intent.getComponent(), 0);
		Robolectric.buildActivity(Class.forName(info.targetActivity).asSubclass(Activity.class), intent).setup();
		Intent next = null;
		// Up to 100 rounds of 100 ms, about 10 s, each running the main looper's queued work so
		// the splash's handover can post its start.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		// Built with the started intent itself, so the second screen receives the extras the
		// splash passed it.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A hidden or gone view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		// Any TextView subclass, buttons included, adds its text when non-empty.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
