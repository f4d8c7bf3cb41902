/*
 * Hosts the car preferences XML inside a fragment by driving PreferenceManager's non-public
 * constructor and methods through reflection, in the way a preference activity would.
 * initUIAfterActionBar builds the manager, queues binding of the preference screen to the root
 * ListView, and inflates the XML. It then loads the shared CarPreferences message, from
 * CarPreferencesManager if present or from the server otherwise. setupPreferenceGroup then wires
 * every editable preference so that each change is written into that shared message and sent to
 * the server, and is rolled back if the server rejects it. The stop, destroy and activity-result
 * callbacks are forwarded to the manager by reflection. Reflection failures are caught and only
 * printed outside production.
 */
package com.priverix.sportlinked.program;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class CarPreferencesFragment extends AnalyticsAppCompatFragment implements DetailFragment
{
	private ListView listView;
	private PreferenceManager preferenceManager;
	private Person person;
	
	/**
	 * Handler for the thread that creates the fragment. Message 0 binds the screen to the list
	 * once the current work is finished, so a screen installed later in the same call is still
	 * bound.
	 */
	private Handler bindHandler = new Handler()
	{
		public void handleMessage(Message message) 
		{
			switch (message.what)
			{
				case 0:
					bindListView();
					break;
			}
		}
	};

	@Override
	public int getTitle()
	{
		return R.string.car_preferences;
	}
	
	@Override
	public int getRootLayout()
	{
		return R.layout.list_item_preference;
	}

	@Override
	public void initUIAfterActionBar()
	{
		final Activity activity = getActivity();
		listView = (ListView) getRoot();
		listView.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
		// The order matters: scheduleBind only queues the binding, and addPreferencesFromResource
		// then installs the screen before the queued bind runs.
		preferenceManager = createPreferenceManager();
		scheduleBind();
		addPreferencesFromResource(preferencesResId);
		activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
		person = (Person) getUser();
		
		// Reuses preferences another screen has already loaded. Otherwise a non-cancelable
		// progress dialog blocks input until the server answers.
		if (CarPreferencesManager.getCarPreferences() != null)
			setupPreferenceGroup(activity, getPreferenceScreen());
		else
		{
			final ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(activity.getString(R.string.loading));
			progressDialog.show();
			PresenceAsync.getCarPreferences(activity, person, new Async.WebserviceListener()
			{
				@Override
				public void onError(int errorMessage, Style color)
				{
					Util.showText(activity, errorMessage, color);
					progressDialog.dismiss();		
				}
				@Override
				public void onConditionErrors(com.priverix.navajo.document.Message messages)
				{
					Report.conditionErrors(activity, messages);
					progressDialog.dismiss();		
				}
				@Override
				public void onResult(Navajo result)
				{
					// The widgets are set up on the UI thread because they are changed from inside
					// this callback.
					CarPreferencesManager.setCarPreferences(result.getMessage("CarPreferences"));
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							setupPreferenceGroup(activity, getPreferenceScreen());
							progressDialog.dismiss();
						}
					});
				}
			});
		}
	}
	
	/**
	 * Walks the screen recursively. Nested groups are descended into, and only edit-text, list and
	 * checkbox leaves are wired. Calling it again after each server reply refreshes the summaries
	 * and replaces the listeners.
	 */
	private void setupPreferenceGroup(final Activity activity, PreferenceGroup preferenceGroup)
	{
		for (int index = 0; index < preferenceGroup.getPreferenceCount(); index++)
		{
			final Preference preference  = preferenceGroup.getPreference(index);
			if (preference instanceof PreferenceGroup)
				setupPreferenceGroup(activity, (PreferenceGroup) preference);
			else 
			{
				if (preference instanceof EditTextPreference || preference instanceof ListPreference || preference instanceof CheckBoxPreference)
				{
					// Leaves can be edited only once the shared preferences message exists.
					preference.setEnabled(CarPreferencesManager.getCarPreferences() != null);
					preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
					{
						@Override
						public boolean onPreferenceChange(final Preference preference, Object newValue)
						{
							// On a change, the code first saves both the message's typed value and
							// the widget's shown value, then writes the new value into the message
							// and sends the whole message. Returning true lets the widget show the
							// new value at once; rollBack restores both saved values if the server
							// reports an error or condition errors.
							if (newValue != null && CarPreferencesManager.getCarPreferences() != null)
							{
								final ProgressDialog progressDialog = new ProgressDialog(activity);
								progressDialog.setCancelable(false);
								progressDialog.setMessage(activity.getString(R.string.loading));
								progressDialog.show();
								
								final Object oldValue = CarPreferencesManager.getCarPreferences().getProperty(preference.getKey()).getTypedValue();
								final Object oldShown = shownValue(preference);
								CarPreferencesManager.getCarPreferences().getProperty(preference.getKey()).setAnyValue(newValue);
								PresenceAsync.updateCarPreferences(activity, person, CarPreferencesManager.getCarPreferences(), new Async.WebserviceListener()
								{
									@Override
									public void onError(int errorMessage, Style color)
									{
										Util.showText(activity, errorMessage, color);
										rollBack(activity, preference, oldValue, oldShown);
										progressDialog.dismiss();
									}
									@Override
									public void onConditionErrors(com.priverix.navajo.document.Message messages)
									{
										Report.conditionErrors(activity, messages);
										rollBack(activity, preference, oldValue, oldShown);
										progressDialog.dismiss();		
									}
									@Override
									public void onResult(Navajo result)
									{
										// A successful reply replaces the shared message, and the
										// summaries are rebuilt from it.
										CarPreferencesManager.setCarPreferences(result.getMessage("CarPreferences"));
										activity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												setupPreferenceGroup(activity, getPreferenceScreen());
												progressDialog.dismiss();
											}
										});
									}
								});
							}
							return true;
						}});
					if (CarPreferencesManager.getCarPreferences() != null)
					{
						// The summary shows the property's toString text; a NullPointerException
						// here leaves that summary unchanged.
						try 
						{
							preference.setSummary(CarPreferencesManager.getCarPreferences().getProperty(preference.getKey()).toString()); 
						}
						catch (NullPointerException ignored) { }
					}
				}
				
			}
		}
	}

	/**
	 * Reads the value a widget currently shows: a Boolean for checkboxes and a String for list and
	 * edit-text preferences. Anything else is cast to EditTextPreference, so callers pass only
	 * those three kinds.
	 */
	private static Object shownValue(Preference preference)
	{
		if (preference instanceof CheckBoxPreference)
			return ((CheckBoxPreference) preference).isChecked();
		if (preference instanceof ListPreference)
			return ((ListPreference) preference).getValue();
		return ((EditTextPreference) preference).getText();
	}

	/**
	 * Mirror of shownValue, with the same three kinds and the value types it returns.
	 */
	private static void showValue(Preference preference, Object value)
	{
		if (preference instanceof CheckBoxPreference)
			((CheckBoxPreference) preference).setChecked((Boolean) value);
		else if (preference instanceof ListPreference)
			((ListPreference) preference).setValue((String) value);
		else
			((EditTextPreference) preference).setText((String) value);
	}

	/**
	 * Puts the old value back into the shared message and the old display back into the widget,
	 * both on the UI thread, so it can be called from a server callback.
	 */
	private void rollBack(Activity activity, final Preference preference, final Object oldValue, final Object oldShown)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				CarPreferencesManager.getCarPreferences().getProperty(preference.getKey()).setAnyValue(oldValue);
				showValue(preference, oldShown);
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Detaches the list that was obtained from getRoot from whatever parent it still has.
		ViewParent listParent = listView.getParent();
		if (listParent != null)
			((ViewGroup)listParent).removeView(listView);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		try
		{
			// Forwards the stop to the manager's hidden handler, as a preference activity would.
			Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
			m.setAccessible(true);
			m.invoke(preferenceManager);
		} catch (Exception e) {

			if (Config.DTAP != Config.Dtap.PRODUCTION)
				e.printStackTrace();	
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		listView = null;
		try 
		{
			// listView is cleared first, so a bind still queued afterwards finds it null and does
			// nothing.
			Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
			m.setAccessible(true);
			m.invoke(preferenceManager);
		} catch (Exception e) 
		{
			if (Config.DTAP != Config.Dtap.PRODUCTION)
				e.printStackTrace();
		}
	}
	
	/**
	 * Resource of the car preferences XML inflated in initUIAfterActionBar; it is also stored
	 * under the key "xml" when state is saved.
	 */
	private int preferencesResId = R.xml.car_preferences;
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("xml", preferencesResId);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityResult", int.class, int.class, Intent.class);
			m.setAccessible(true);
			m.invoke(preferenceManager, requestCode, resultCode, data);
		} catch (Exception e) {

			if (Config.DTAP != Config.Dtap.PRODUCTION)
				e.printStackTrace();
		}
	}
	
	private void scheduleBind()
	{
		// The check skips a message that is already queued, so several calls before it runs bind
		// only once.
		if (!bindHandler.hasMessages(0))
			bindHandler.obtainMessage(0).sendToTarget();
	}
	
	private void bindListView()
	{
		PreferenceScreen prefScreen = getPreferenceScreen();
		// Both can be null here: the screen if inflation failed, and the list after onDestroy.
		if (prefScreen != null && listView != null)
			prefScreen.bind(listView);
	}
	
	private PreferenceManager createPreferenceManager() 
	{
		try
		{
			Constructor<PreferenceManager> c = PreferenceManager.class
					.getDeclaredConstructor(Activity.class,	int.class);
			c.setAccessible(true);
			// Request code the manager's constructor receives as its first request code. On
			// failure the manager is null, later reflective calls on it fail inside their own
			// catch blocks, and findPreference returns null.
			int firstRequestCode = 100;
			return c.newInstance(getActivity(), firstRequestCode);
		} catch (Exception ex) {
			if (Config.DTAP != Config.Dtap.PRODUCTION)
				ex.printStackTrace();
			return null;
		} 
	}
	
	public PreferenceManager getPreferenceManager()
	{
		return preferenceManager;
	}
	
	public void setPreferenceScreen(PreferenceScreen screen)
	{
		try
		{
			final Method m = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
			m.setAccessible(true);
			// setPreferences reports whether the screen changed; only a changed, non-null screen
			// is queued for binding.
			boolean result = (Boolean) m.invoke(preferenceManager, screen);
			if (result && screen != null)
				scheduleBind();
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION)
				e.printStackTrace();	
		}
	}
	
	public PreferenceScreen getPreferenceScreen()
	{
		try
		{
			final Method m = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
			m.setAccessible(true);
			return (PreferenceScreen) m.invoke(preferenceManager);	
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION)
				e.printStackTrace();
			return null;
		}		
	}
	
	public void addPreferencesFromIntent(Intent intent)
	{
		throw new RuntimeException("too lazy to include this bs");
	}
	
	public void addPreferencesFromResource(int preferencesResId)
	{
		try
		{
			final Method m = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
			m.setAccessible(true);
			// Passing the current screen as the root merges the inflated XML into it instead of
			// starting a new screen.
			PreferenceScreen prefScreen = (PreferenceScreen) m.invoke(preferenceManager, getActivity(), preferencesResId, getPreferenceScreen());
			setPreferenceScreen(prefScreen);
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION)
				e.printStackTrace();
		}
	}
	
	public Preference findPreference(CharSequence key)
	{
		return (preferenceManager == null) ? null : preferenceManager.findPreference(key);
	}
}
