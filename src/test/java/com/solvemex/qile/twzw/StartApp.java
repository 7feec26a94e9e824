/*
 * Starts the app in its host, Robolectric: the platform server stand-in, then the launcher activity
 * Splash, followed to KingOfTower. Prints what the screen shows and saves it to target/start.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.solvemex.qile.twzw;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvemex.platform.PlatformServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes draw produce real pixels in the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The server is started before any screen and stopped in finally, so a failing step still
		// stops it.
		PlatformServer server = PlatformServer.startDefault();
		try {
			Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
			Intent next = shadowOf(splash).getNextStartedActivity();
			System.out.println("Splash opened " + next.getComponent().getClassName() + ", finishing: " + splash.isFinishing());
			KingOfTower game = Robolectric.buildActivity(KingOfTower.class, next).setup().get();
			// Runs the work posted during setup, so the printed tree and the screenshot show the
			// settled screen.
			shadowOf(Looper.getMainLooper()).idle();
			View root = game.getWindow().getDecorView();
			System.out.println("Screen of " + game.getClass().getSimpleName() + ":");
			print(root, "  ");
			// Uses the decor view's laid-out size; a zero width or height makes createBitmap
			// throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/start.png");
		} finally {
			server.stop();
		}
	}

	/**
	 * Prints depth-first, adding two spaces of indent per level. A view that is not VISIBLE is
	 * skipped along with its whole subtree, and text views add their quoted text.
	 */
	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight() + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
		}
	}
}
