package com.priverix.sportlinked;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import server.StubServer;

import static org.junit.Assert.fail;

/**
 * Base of the app's tests: one server stand-in per test sandbox, serving stubs/server/data plus what
 * each test puts; the app is pointed at it through the "sportlinked.server" property.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final StubServer server;

	static {
		try {
			server = new StubServer(0, new File("stubs/server/data"));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("sportlinked.server", server.getUrl());
	}

	@Before
	public void resetAppState() throws Exception {
		server.reset();
		System.setProperty("sportlinked.server", server.getUrl());
		// The app keeps some state in static fields, which outlive a test in the same sandbox.
		((Map<?, ?>) field("com.priverix.sportlinked.model.Cache", "memoryCache")).clear();
		((Map<?, ?>) field("com.priverix.sportlinked.model.Cache", "refreshTimes")).clear();
		((Map<?, ?>) field("com.priverix.sportlinked.model.Cache", "pendingListeners")).clear();
		setField("com.priverix.sportlinked.model.User", "currentUser", null);
		setField("com.priverix.sportlinked.model.HomeContent", "sharedInstance", null);
		// The local broadcast manager is a static singleton: receivers of an earlier test's screens
		// would otherwise still hear (and act on) this test's broadcasts.
		setField("android.support.v4.content.LocalBroadcastManager", "mInstance", null);
	}

	/**
	 * Lets the requests a test started finish inside it: their answers post to the main looper,
	 * and would otherwise run in the next test. What fails that late is printed, not thrown.
	 */
	@After
	public void finishPendingWork() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		boolean busy = true;
		while (busy && System.currentTimeMillis() < end) {
			busy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				busy |= thread.isAlive() && thread.getName().startsWith("Thread-");
			}
			try {
				ShadowLooper.idleMainLooper();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			Thread.sleep(20);
		}
	}

	private static Field declared(String className, String name) throws Exception {
		Field f = Class.forName(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	protected static Object field(String className, String name) throws Exception {
		return declared(className, name).get(null);
	}

	protected static void setField(String className, String name, Object value) throws Exception {
		declared(className, name).set(null, value);
	}

	/** Stores a person as the login flow stores one (User.setUser with a login element) and completes the flow. */
	protected static void signInPerson(String unionId, String personId) throws Exception {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		com.priverix.navajo.document.Navajo doc = com.priverix.navajo.document.NavajoFactory.getInstance().createNavajo(
				new java.io.ByteArrayInputStream(("<tml><message name=\"Person\"><property name=\"UnionId\" value=\"" + unionId
						+ "\"/><property name=\"PersonId\" value=\"" + personId + "\"/></message></tml>").getBytes("UTF-8")));
		com.priverix.sportlinked.model.User.setUser(context, doc.getMessage("Person"));
		context.getSharedPreferences("GLOBAL", android.content.Context.MODE_PRIVATE).edit().putBoolean("LOGIN_FLOW_COMPLETED", true).commit();
	}

	/** Answers a service with a document; body is the inside of the tml element. */
	protected static void serve(String service, String body) {
		server.put(service, "<tml>" + body + "</tml>");
	}

	/** Runs the main looper until the condition holds (requests answer on worker threads). */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}

	/**
	 * Opens a page and leaves it before any answer reaches it (the answers wait for the cache's
	 * lock), then waits until the requests' worker threads have ended and runs what they posted.
	 */
	protected static void leaveBeforeTheAnswers(Activity activity, Runnable open, Callable<Boolean> left) {
		synchronized (com.priverix.sportlinked.model.Cache.class) {
			open.run();
			activity.onBackPressed();
			waitFor(left);
		}
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive() && t.getName().startsWith("Thread-")));
		waitFor(() -> true);
	}

	/** Every text shown in a view tree, one per line. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The lines the TextView with that id takes once laid out; with native graphics real fonts measure them. */
	protected static int lines(View root, int id) {
		waitFor(() -> true);
		return ((TextView) root.findViewById(id)).getLineCount();
	}

	protected static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}
}
