/*
 * Runs the app's activities under Robolectric against a local DispatchServer, so subclasses can
 * check both what a screen shows and what the server recorded. Before each test a new server
 * starts on a free port and its base URL goes into the app's own preference, so the app's requests
 * reach it. Permissions are granted and media playback is stubbed at the same point. After each
 * test both servers are stopped and any security manager is removed. The helpers seed login state,
 * start screens or tab contents, deliver GPS positions, and pump the main looper while background
 * threads finish; waiting gives up after ten seconds.
 */
package com.selvovel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import dispatchserver.DispatchServer;

import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app's screens against the server replacement, started on a free port; the app is
 * pointed at it through its own server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	/**
	 * Replaced in every test; subclasses read and seed its state through server.data.
	 */
	protected DispatchServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick any free port, so this server never collides with the fixed
		// port that startDefaultServer uses.
		server = DispatchServer.start(0);
		// commit() writes synchronously, so a screen started right after already reads the test
		// server's address.
		prefs().edit().putString("temp_config_url_1", server.baseUrl()).commit();
		// Granted up front so the screens' permission checks pass without a runtime permission
		// prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_CALL_LOG);
		// Every media source is reported as 400 ms long with no preparation delay, so a sound the
		// app plays can be prepared under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
	}

	@After
	public void stopServer() {
		// The stop must run even when the test failed, or the server would stay running into later
		// tests.
		server.stop();
		// JUnit creates a new instance for each test, so this is null unless the current test
		// called startDefaultServer; stopping it here frees the fixed port for the next test.
		if (defaultServer != null) {
			defaultServer.stop();
		}
	}

	/** A second server on the port strings.xml names, for the addresses the app reads from there. */
	protected DispatchServer defaultServer;

	/**
	 * Only one such server can run at a time because the port is fixed; stopServer releases it.
	 */
	protected DispatchServer startDefaultServer() throws Exception {
		defaultServer = DispatchServer.start(DispatchServer.DEFAULT_PORT);
		return defaultServer;
	}

	/** System.exit, which the app's exit ends with, only records that it was asked for. */
	protected static final AtomicBoolean exitAsked = new AtomicBoolean();

	/** Set when the main thread opens a connection, which a device refuses (NetworkOnMainThreadException). */
	protected static final AtomicBoolean mainThreadConnected = new AtomicBoolean();

	/** From here on, System.exit is only recorded, and so is a connection the main thread opens. */
	@SuppressWarnings("removal")
	protected static void catchExit() {
		// Both flags are static and outlive a test, so they are cleared here before the new
		// manager starts recording.
		exitAsked.set(false);
		mainThreadConnected.set(false);
		Thread main = Thread.currentThread();
		// checkPermission does nothing, so every permission other than exit and connect stays
		// allowed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitAsked.set(true);
				// Throwing here makes System.exit fail with a SecurityException instead of ending
				// the test JVM.
				throw new SecurityException("exit");
			}

			@Override
			public void checkConnect(String host, int port) {
				// compareAndSet from false means the flag never goes back to false once set, so a
				// later connection from a worker thread cannot hide an earlier one from the main
				// thread.
				mainThreadConnected.compareAndSet(false, Thread.currentThread() == main);
			}
		});
	}

	/** An address where nothing answers, for a server that can't be reached. */
	protected static final String UNREACHABLE = "http://127.0.0.1:9";

	/**
	 * Runs after every test, whether or not catchExit was called; setting null when no manager is
	 * installed changes nothing.
	 */
	@SuppressWarnings("removal")
	@After
	public void allowExit() {
		System.setSecurityManager(null);
	}

	/**
	 * Same preferences file and mode the app reads, so values written here are what the app sees.
	 */
	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("dj_driver", Context.MODE_PRIVATE);
	}

	/** What a successful login of driverBh leaves behind. */
	protected void loggedInAs(String driverBh) {
		// commit() is synchronous, so the next screen started already sees the driver as logged
		// in.
		prefs().edit().putString("sp_driverbh", driverBh).putBoolean("sp_is_login", true).commit();
		// The server's driver record is updated as well, so the server side matches the login the
		// app now believes in.
		server.data.driver(driverBh).loggedInImei = driverBh;
	}

	protected static <T extends Activity> T start(Class<T> screen) {
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// its views can be found at once.
		return Robolectric.buildActivity(screen).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Starts a tab's screen inside host's window, as the TabActivity's LocalActivityManager does on a
	 * device (Robolectric does not start tab contents).
	 */
	protected static <T extends Activity> T startInTab(Activity host, Class<T> screen, Intent intent) {
		// The container window and parent are set on the not-yet-created activity; doing this
		// before setup() means onCreate already runs with host as its parent.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		controller.get().getWindow().setContainer(host.getWindow());
		shadowOf(controller.get()).setParent(host);
		return controller.setup().get();
	}

	/** A GPS fix from the host's LocationManager. */
	protected static void fix(double lat, double lon) {
		// Advances the main looper's clock by a second and runs whatever became due before the
		// position is delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Accuracy of 5 m, together with the current wall and elapsed-realtime stamps, makes the
		// position look fresh and precise to any age or accuracy check.
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Delivers the position to listeners registered with the shadow LocationManager; the
		// idle() after it runs the callbacks they post.
		shadowOf(lm).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	protected static void waitUntil(BooleanSupplier condition) {
		// The deadline is real wall-clock time, because the work being waited for runs on real
		// background threads.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each pass moves the looper clock 100 ms so delayed posts become due, then sleeps 10
			// ms of real time so background threads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets background work and timers run for a while, handling what they post to the main looper. */
	protected static void tickFor(int ms) throws InterruptedException {
		// ms / 100 rounds down: tickFor(250) runs two 100 ms rounds, and anything below 100 runs
		// none.
		for (int i = 0; i < ms / 100; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until a toast with this text has been shown. */
	protected static void waitForToast(String text) {
		waitUntil(() -> ShadowToast.showedToast(text));
	}

	/** Waits for a dialog whose message is text. */
	protected static AlertDialog waitForDialog(String text) {
		// String.valueOf turns a null message into "null", so a dialog with no message never
		// matches and never throws.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks a dialog's button (DialogInterface.BUTTON_POSITIVE ...) and runs what it posts. */
	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static Intent nextStarted(Activity screen) {
		// Takes the intent off the shadow's queue, so each started activity is returned once; null
		// when nothing was started.
		return shadowOf(screen).getNextStartedActivity();
	}
}
