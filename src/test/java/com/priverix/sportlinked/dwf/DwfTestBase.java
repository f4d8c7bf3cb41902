package com.priverix.sportlinked.dwf;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.priverix.sportlinked.AppTestBase;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.ProgramItemMatch;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Ways through the app's screens into and around the match form, for the dwf tests. */
public abstract class DwfTestBase extends AppTestBase {

	protected NavigationActivity activity;

	protected NavigationActivity start() {
		activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		return activity;
	}

	/**
	 * Serves the form (and charge codes), starts the app for the signed-in user and opens the form
	 * as match details' form button does: the match goes to DWFManager and the form gets the match
	 * details' arguments. Returns once the form shows.
	 */
	protected DWFFragment openForm(DwfTestData.Form form, ProgramItemMatch match) {
		serve(DwfTestData.FORM, form.toString());
		serve(DwfTestData.CHARGE_CODES, DwfTestData.chargeCodes());
		start();
		DWFManager.setMatch(match);
		Bundle args = new Bundle();
		args.putAll(match.asBundle());
		args.putBoolean("highlightHome", false);
		args.putBoolean("highlightAway", false);
		DWFFragment fragment = new DWFFragment();
		fragment.setArguments(args);
		activity.openFragment(fragment);
		waitFor(() -> fragment.isResumed() && activity.findViewById(R.id.dwf).isShown());
		return fragment;
	}

	protected void clickDrawer(String title) {
		ListView drawer = activity.findViewById(R.id.drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			if (texts(row).contains(title)) {
				drawer.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no drawer entry " + title + " in " + texts(drawer));
	}

	/** Clicks the row of the first list below root that shows text. */
	protected static void clickRowWith(View root, String text) {
		rowWith(root, text).performClick();
	}

	protected static View rowWith(View root, String text) {
		RecyclerView list = find(root, RecyclerView.class, text);
		if (list != null) {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (texts(list.getChildAt(i)).contains(text)) {
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(root));
	}

	protected static <T extends View> T find(View root, Class<T> type, String text) {
		if (type.isInstance(root) && texts(root).contains(text)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks an item of the options menu the shown screens made. */
	protected void clickMenu(int id) {
		waitFor(() -> true);
		android.view.MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
		if (item == null || !item.isVisible()) {
			throw new AssertionError("menu item not offered: " + activity.getResources().getResourceName(id));
		}
		shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
		waitFor(() -> true);
	}

	protected boolean menuShows(int id) {
		waitFor(() -> true);
		android.view.MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
		return item != null && item.isVisible();
	}

	/** The contextual action mode a form screen started, or null. */
	protected static android.support.v7.view.ActionMode actionMode(android.support.v4.app.Fragment fragment) {
		try {
			java.lang.reflect.Field f = com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment.class.getDeclaredField("actionMode");
			f.setAccessible(true);
			return (android.support.v7.view.ActionMode) f.get(fragment);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks an item of the contextual action bar the fragment shows. */
	protected void clickAction(android.support.v4.app.Fragment fragment, int id) {
		android.view.Menu menu = actionMode(fragment).getMenu();
		if (menu.findItem(id) == null || !menu.findItem(id).isVisible()) {
			throw new AssertionError("action not offered: " + activity.getResources().getResourceName(id));
		}
		menu.performIdentifierAction(id, 0);
		waitFor(() -> true);
	}

	/** The dialog shown last, once it shows. */
	protected Dialog dialog() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks a button (android.R.id.button1/2/3) of the dialog shown last. */
	protected void clickDialog(int button) {
		dialog().findViewById(button).performClick();
		waitFor(() -> true);
	}

	/** The last request sent to the service, or null. */
	protected static StubServer.Request last(String service) {
		for (int i = server.getRequests().size() - 1; i >= 0; i--) {
			if (server.getRequests().get(i).service.endsWith(service)) {
				return server.getRequests().get(i);
			}
		}
		return null;
	}

	protected static int count(String service) {
		int n = 0;
		for (StubServer.Request r : server.getRequests()) {
			if (r.service.endsWith(service)) {
				n++;
			}
		}
		return n;
	}

	protected String shown() {
		return texts(activity);
	}
}
