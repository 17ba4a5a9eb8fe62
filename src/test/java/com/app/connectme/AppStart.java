package com.app.connectme;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, with Robolectric as its host: the application from the
 * manifest, then the manifest's launcher activity and whatever it hands on to. Prints the activity
 * on screen and writes a PNG of it (target/screen.png). Run by the README's start command, not by
 * the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0);
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity activity = startActivity(launch);
		Intent next;
		// Follows a hand-off only while the current activity is finishing, so a page that starts
		// the next one and closes is passed over. A page that starts another but stays open is the
		// one shown.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null && activity.isFinishing()) {
			activity = startActivity(next);
		}
		// Runs pending main-thread work so the screen is settled before it is drawn.
		ShadowLooper.idleMainLooper();
		System.out.println("On screen: " + activity.getClass().getName());

		View view = activity.getWindow().getDecorView();
		// Size comes from the laid-out window. At w360dp-h640dp and xhdpi (2x) that is at most
		// 720x1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	private Activity startActivity(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
