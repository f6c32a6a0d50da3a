package com.miridor.nua.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;

import adsserver.AdsFtpServer;

@RunWith(RobolectricTestRunner.class)
public class AdsBannerServicesTest {
	private static final String SERVED = AdsFtpServer.HOME + "/Android/Radio/";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences ads = app.getSharedPreferences("radioadds", 0);
	private final File banners = new File(app.getFilesDir(), "banner");
	private AdsFtpServer server;

	@Before
	public void pointAtTheStandIn() throws Exception {
		server = new AdsFtpServer();
		ads.edit().putString("ftphost", "127.0.0.1").putInt("ftpport", server.getPort()).commit();
	}

	@After
	public void stopTheStandIn() {
		server.stop();
	}

	/** Starts the service as the alarm or a caller does, and waits until it stops itself. */
	private ShadowService run(Intent intent) throws InterruptedException {
		ShadowService service = shadowOf(Robolectric.buildService(AdsBannerServices.class, intent).create()
				.startCommand(0, 1).get());
		for (int i = 0; i < 200 && !service.isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(service.isStoppedBySelf());
		return service;
	}

	private static String served(String path) throws Exception {
		return new String(Files.readAllBytes(new File(SERVED + path).toPath())).replaceAll("\\s*\\n\\s*", "");
	}

	private static void assertSaved(String servedPath, File saved) throws Exception {
		assertArrayEquals(Files.readAllBytes(new File(SERVED + servedPath).toPath()), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void fetchesBothDescriptorsAndTheirImages() throws Exception {
		run(null);

		assertEquals(served("smallbanner.txt"), ads.getString("smalljson", null));
		assertEquals(served("bigbanner.txt"), ads.getString("bigjson", null));
		assertSaved("SmallBanner/small1.png", new File(banners, "smallbanner/small1.png"));
		assertSaved("SmallBanner/small2.png", new File(banners, "smallbanner/small2.png"));
		assertSaved("BigBanner/big1.png", new File(banners, "bigbanner/big1.png"));
		assertFalse(new File(banners, "x.png").exists());
	}

	@Test
	public void fetchesAgainOnlyWhenTheServerDateIsNewer() throws Exception {
		ads.edit().putString("supdate", "11/30/2026").putString("smalljson", "old")
				.putString("bupdate", "12/01/2026").putString("bigjson", "same").commit();

		run(null);

		assertEquals(served("smallbanner.txt"), ads.getString("smalljson", null));
		assertSaved("SmallBanner/small1.png", new File(banners, "smallbanner/small1.png"));
		assertEquals("same", ads.getString("bigjson", null));
		assertFalse(new File(banners, "bigbanner/big1.png").exists());
	}

	@Test
	public void offlineItStopsWithoutFetching() throws Exception {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}

		run(null);
		assertFalse(ads.contains("smalljson"));

		// a Wi-Fi-only tablet has no mobile network
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		run(null);
		assertFalse(ads.contains("smalljson"));
	}

	@Test
	public void withoutTheBigBannerTextItKeepsTheSmallOneAndStops() throws Exception {
		File home = new File(app.getCacheDir(), "ftphome");
		new File(home, "Android/Radio").mkdirs();
		Files.copy(new File(SERVED + "smallbanner.txt").toPath(), new File(home, "Android/Radio/smallbanner.txt").toPath());
		server.stop();
		server = new AdsFtpServer(home.getPath());
		ads.edit().putInt("ftpport", server.getPort()).commit();

		run(null);

		assertEquals(served("smallbanner.txt"), ads.getString("smalljson", null));
		assertFalse(ads.contains("bigjson"));
	}

	@Test
	public void fetchesOneFileToTheGivenPath() throws Exception {
		File target = new File(app.getFilesDir(), "one.png");

		run(new Intent(app, AdsBannerServices.class).putExtra("string", "Android/Radio/BigBanner")
				.putExtra("string1", "big1.png").putExtra("string2", target.getAbsolutePath()));

		assertSaved("BigBanner/big1.png", target);
	}
}
