/*
 * Stand-in for the picture-of-the-day feed service that PictureLoadActivity reads
 * (SERVICE_URL), which can't be had here. Serves the days of stubs/archive.txt
 * (title TAB link a line, newest first) and draws a plain picture for each day.
 * Run from the project's root: java stubs/FeedServer.java (listens on 127.0.0.1:80).
 */
package pl.talrerix.pictureoftheday;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class FeedServer {
	static final Pattern OFFSET = Pattern.compile("(?:.*&)?offset=(\\d{1,9})(?:&.*)?");
	static final Pattern PICTURE = Pattern.compile("/picture/(\\d{4}-\\d{2}-\\d{2})\\.png");

	public static void main(String[] args) throws IOException {
		start();
	}

	static HttpServer start() throws IOException {
		List<String> archive = Files.readAllLines(Paths.get("stubs", "archive.txt"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/feed.php", exchange -> feed(exchange, archive));
		server.createContext("/picture/", FeedServer::picture);
		server.start();
		return server;
	}

	static void feed(HttpExchange exchange, List<String> archive) throws IOException {
		Matcher offset = OFFSET.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
		if (!offset.matches()) {
			send(exchange, 400, "text/plain", "offset must be a whole number".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// a feed has no day older than its oldest picture
		int day = Math.min(Integer.parseInt(offset.group(1)), archive.size() - 1);
		String[] picture = archive.get(day).split("\t", 2);
		String date = LocalDate.now().minusDays(day).toString();
		String json = "{\"file\":" + quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/picture/" + date + ".png")
				+ ",\"title\":" + quote(picture[0])
				+ ",\"link\":" + quote(picture.length > 1 ? picture[1] : "")
				+ ",\"date\":" + quote(date) + "}";
		send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	static void picture(HttpExchange exchange) throws IOException {
		Matcher name = PICTURE.matcher(exchange.getRequestURI().getPath());
		if (!name.matches()) {
			send(exchange, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long day = LocalDate.parse(name.group(1)).toEpochDay();
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.getHSBColor((day % 12) / 12f, 0.6f, 0.9f));
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
