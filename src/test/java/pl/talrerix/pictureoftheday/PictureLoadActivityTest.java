package pl.talrerix.pictureoftheday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static pl.talrerix.pictureoftheday.PictureLoadLauncher.goOffline;
import static pl.talrerix.pictureoftheday.PictureLoadLauncher.screen;
import static pl.talrerix.pictureoftheday.PictureLoadLauncher.start;
import static pl.talrerix.pictureoftheday.PictureLoadLauncher.swipe;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureLoadActivityTest {
	/**
	 * Reassigned inside tests, so stopFeed stops whichever server is current at the end.
	 */
	HttpServer feed;

	@Before
	public void startFeed() throws IOException {
		feed = FeedServer.start();
	}

	@After
	public void stopFeed() {
		feed.stop(0);
	}

	/**
	 * The date is computed as FeedServer computes it, today minus the offset, and 320x240 is the
	 * size of the picture FeedServer draws.
	 */
	static String shows(int daysAgo, String title, String link) {
		return "date: " + LocalDate.now().minusDays(daysAgo) + " | title: " + title + " | link: " + link
				+ " | picture: 320x240 | toast: none";
	}

	@Test
	public void startShowsTodaysPictureWithItsTitleLinked() {
		PictureLoadActivity activity = start();
		// Linked titles are expected with one trailing space, while the unlinked one below has
		// none.
		assertEquals(shows(0, "Harbour at dawn ", "http://pictures.example/pages/harbour.html"), screen(activity));
	}

	@Test
	public void swipesBrowseOlderAndNewerDays() {
		PictureLoadActivity activity = start();
		swipe(activity, true);
		// an empty link leaves the title plain
		assertEquals(shows(1, "Old lighthouse", "none"), screen(activity));
		// Offsets go 2, 3 and then a request for 4, which FeedServer clamps to its last archive
		// entry.
		swipe(activity, true);
		swipe(activity, true);
		swipe(activity, true);
		// past the archive's end the oldest stays and the offset goes back
		assertEquals(shows(3, "Winter forest ", "http://pictures.example/pages/forest.html"), screen(activity));
		assertEquals(3, activity.offset);
		swipe(activity, false);
		assertEquals(shows(2, "Salt & Pepper Hills ", "http://pictures.example/pages/hills.html"), screen(activity));
		// These go to 1 and 0, then stay at 0, the newest day.
		swipe(activity, false);
		swipe(activity, false);
		swipe(activity, false);
		assertEquals(shows(0, "Harbour at dawn ", "http://pictures.example/pages/harbour.html"), screen(activity));
		assertEquals(0, activity.offset);
	}

	@Test
	public void noNetworkShowsToastAndAsksTheFeedNothing() {
		// Called before start, so the very first load already sees no network.
		goOffline();
		PictureLoadActivity activity = start();
		assertEquals("date:  | title:  | link: none | picture: none | toast: Network connection unavailable",
				screen(activity));
		assertNull((Object) activity.picturePOD);
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	public void downloadFailuresShowAnErrorAndLeaveTheScreenAsItWas() throws IOException {
		PictureLoadActivity activity = start();
		// Every failure must keep today's screen and add only this toast.
		String shown = screen(activity).replace("toast: none", "toast: Download error");
		// Frees port 80 so answer can bind it.
		feed.stop(0);
		// The feed answer is valid but puts the picture on port 81, where nothing listens, so only
		// the picture download fails.
		feed = answer(200, "{\"file\":\"http://pictures.example:81/picture/2000-01-01.png\",\"title\":\"t\","
				+ "\"link\":\"\",\"date\":\"2000-01-01\"}");
		swipe(activity, true);
		assertEquals("picture unreachable", shown, screen(activity));
		// With no server at all, the feed request itself fails.
		feed.stop(0);
		swipe(activity, true);
		assertEquals("unreachable", shown, screen(activity));
		feed = answer(500, "no feed today");
		swipe(activity, true);
		assertEquals("not 200", shown, screen(activity));
		feed.stop(0);
		feed = answer(200, "<html>not json</html>");
		swipe(activity, true);
		assertEquals("not JSON", shown, screen(activity));
	}

	static HttpServer answer(int status, String body) throws IOException {
		// Answers every path with the given status and body, labelled text/plain.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> FeedServer.send(exchange, status, "text/plain", body.getBytes()));
		server.start();
		return server;
	}
}
