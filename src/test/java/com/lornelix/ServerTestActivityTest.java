package com.lornelix;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.lornelix.activities.ServerTestActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerTestActivityTest {

	@Test
	public void showsThePictureThatTheServerServes() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 40×30 RGB image. The final assertions check these same two numbers on the
		// decoded bitmap, so they must change together.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		final byte[] picture = jpeg.toByteArray();
		HttpServer server = serve8080();
		server.createContext("/bbb.jpg", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A positive length makes the JDK server send a fixed Content-Length body (0 would
				// mean chunked, -1 no body), so the bytes written next must total exactly
				// picture.length.
				exchange.sendResponseHeaders(200, picture.length);
				exchange.getResponseBody().write(picture);
				exchange.close();
			}
		});
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(app, ServerTestActivity.class);
			// Fails early if the activity is not declared in the manifest, rather than later
			// inside buildActivity.
			assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
			ImageView image = (ImageView) Robolectric.buildActivity(ServerTestActivity.class, intent).setup().get().findViewById(R.id.imageView1);
			// Picasso loads on its own threads and hands over after a delay on the host's clock.
			for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
				// Each round sleeps 100 ms of real time for the loader's threads, then advances
				// the looper clock 100 ms. At most 100 rounds allows about 10 s; if nothing
				// arrives, getDrawable is still null and the test fails on the next line.
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
			assertEquals(40, shown.getWidth());
			assertEquals(30, shown.getHeight());
		} finally {
			// A zero delay closes the socket at once, so the next run's serve8080 can bind.
			server.stop(0);
		}
	}

	/** The address the screen names; waits up to 10 s while another run holds the port. */
	private static HttpServer serve8080() throws Exception {
		// With i running from 0 to 50 there are 51 attempts and 50 pauses of 200 ms, which gives
		// the 10 s limit.
		for (int i = 0; ; i++)
			try {
				return HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
			} catch (BindException e) {
				if (i == 50)
					throw e;
				Thread.sleep(200);
			}
	}
}
