/*
 * Gives every Robolectric test two things: a stub server started and emptied before the test, and
 * the application's AppContext with its login read again. It also offers waitFor, which drives the
 * main looper until a condition holds. Subclasses build activities after startApp has run and call
 * waitFor so that queued replies reach them.
 */
package com.quademex.tripshow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.common.AppContext;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/**
 * Base of the tests: the real AppContext of the manifest, the server stand-in, and a wait that
 * runs the main looper, where network and background results are delivered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StubServer server;
	protected AppContext app;

	@Before
	public void startApp() throws Exception {
		server = StubServer.start();
		// reset runs after start so that no data stored by an earlier test is left on the server.
		server.reset();
		// AppConfig keeps the context of its first caller; each test has a new application, whose
		// onCreate read the login through the last test's AppConfig: read it again.
		Field f = AppConfig.class.getDeclaredField("appConfig");
		f.setAccessible(true);
		// With the static field cleared, the next getAppConfig call builds a new instance bound to
		// this test's application.
		f.set(null, null);
		app = (AppContext) RuntimeEnvironment.getApplication();
		app.initLoginInfo();
	}

	/** Runs the main looper until done holds, for at most 10 seconds. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idle runs every task already queued on the main looper, so results posted from
			// background threads are delivered before done is checked. The 20 ms sleep gives those
			// threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
