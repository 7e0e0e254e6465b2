/*
 * Drives PictureLoadActivity under Robolectric, both for PictureLoadActivityTest and for the
 * printing launch run. start builds the activity and waits for its first download. swipe
 * dispatches a synthetic drag over the picture and waits again. screen folds the date, title,
 * link, picture size and toast into one line. goOffline is called before start.
 */
package pl.talrerix.pictureoftheday;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.URLSpan;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host would: builds PictureLoadActivity through its
 * lifecycle, then swipes over the picture as named in -Dswipes=right,left,...
 * and prints what the screen shows after each step. -Doffline=true starts it
 * with no network. Run with the feed stand-in (stubs/FeedServer.java) up.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureLoadLauncher {

	@Test
	public void launch() {
		// True only when the system property offline equals true, ignoring case.
		if (Boolean.getBoolean("offline")) {
			goOffline();
		}
		PictureLoadActivity activity = start();
		System.out.println(screen(activity));
		// An unset property gives one empty entry, which isEmpty skips. Any word other than right
		// counts as a left swipe.
		for (String swipe : System.getProperty("swipes", "").split(",")) {
			if (!swipe.isEmpty()) {
				swipe(activity, swipe.equals("right"));
				System.out.println(screen(activity));
			}
		}
	}

	static void goOffline() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	static PictureLoadActivity start() {
		// setup runs the lifecycle through resume. The wait lets the download it starts finish
		// before the screen is read.
		PictureLoadActivity activity = Robolectric.buildActivity(PictureLoadActivity.class).setup().get();
		waitForDownload(activity);
		return activity;
	}

	/** A finger moving right (older day) or left (newer day) across the picture. */
	static void swipe(PictureLoadActivity activity, boolean right) {
		// Clears earlier toasts so screen reports only one raised by this swipe.
		ShadowToast.reset();
		int[] at = new int[2];
		activity.picture.getLocationInWindow(at);
		// The drag covers the middle 60% of the width. For a 320-pixel view at x 0, a right swipe
		// runs from 64 to 256.
		float from = at[0] + activity.picture.getWidth() * (right ? 0.2f : 0.8f);
		float to = at[0] + activity.picture.getWidth() * (right ? 0.8f : 0.2f);
		float y = at[1] + activity.picture.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		// Four MOVE events and a final UP, 20 ms apart. In that example x goes 102.4, 140.8,
		// 179.2, 217.6, then 256.
		for (int step = 1; step <= 5; step++) {
			int action = step < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			float x = from + (to - from) * step / 5;
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, action, x, y, 0));
		}
		waitForDownload(activity);
	}

	static void waitForDownload(PictureLoadActivity activity) {
		long deadline = System.currentTimeMillis() + 20000;
		// The task's completion comes through the main looper, so the looper is idled on every
		// poll. After 20 s the wait throws rather than hang.
		while (((AsyncTask<?, ?, ?>) activity.downloadPictureAsyncTask).getStatus() != AsyncTask.Status.FINISHED) {
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("download did not end");
			}
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(5);
		}
		// Runs what the main thread still has queued after the task finished.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String screen(PictureLoadActivity activity) {
		// Only the first URL span is reported; none means the title carries no link.
		URLSpan[] links = activity.pictureTitleLink.getUrls();
		Drawable picture = activity.picture.getDrawable();
		String toast = ShadowToast.getTextOfLatestToast();
		return "date: " + activity.pictureDate.getText()
				+ " | title: " + activity.pictureTitleLink.getText()
				+ " | link: " + (links.length > 0 ? links[0].getURL() : "none")
				+ " | picture: " + (picture == null ? "none" : picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight())
				+ " | toast: " + (toast == null ? "none" : toast);
	}
}
