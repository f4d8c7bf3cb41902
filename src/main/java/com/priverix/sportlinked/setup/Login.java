/*
 * One activity serves three modes: login, register and forgot password. The mode comes from the
 * int extra "id", whose values are the request-code constants, and register is the default.
 * onResume calls refreshForm, which fills the fields, shows or hides views for the mode and
 * rebinds every click listener. The main button then runs login, register or requestNewPassword. A
 * successful register restarts this activity in login mode, and forgot password runs as a second
 * copy started for result. A login result routes the user by its Backend, Club and Person
 * messages, and a terms condition can open a dialog that retries through addApplication with the
 * same listener.
 */
package com.priverix.sportlinked.setup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatActivity;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.UserAsync;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

public class Login extends AnalyticsAppCompatActivity {
	/**
	 * These three values double as the mode stored in the "id" extra and, for forgot password, as
	 * the request code. They must stay distinct because they are switch case labels.
	 */
	public static final int REQUEST_CODE_LOGIN = 1236;
	protected static final int REQUEST_CODE_REGISTER = 1235;
	// Mode and request code of the forgot password screen
	private static final int REQUEST_CODE_FORGOT_PASSWORD = 1234;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshForm();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the forgot-password copy is handled, and the password is
		// cleared so the new one can be typed. onResume runs after this callback, and refreshForm
		// then keeps the empty password unless the intent carries a "password" extra.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_FORGOT_PASSWORD: {
					((EditText) findViewById(R.id.password)).setText("");
					((EditText) findViewById(R.id.password)).requestFocus();
					Util.showText(this, R.string.new_password_requested, Style.CONFIRM);
					break;
				}
			}
		}
	}

	private void refreshForm() {
		final EditText emailField = (EditText) findViewById(R.id.email);
		final EditText passwordField = (EditText) findViewById(R.id.password);

		// The toast extra is removed after it is shown, so later resumes do not repeat it.
		if (getIntent().hasExtra("toast")) {
			Util.showText(this, getIntent().getIntExtra("toast", R.string.no_value), Style.CONFIRM);
			getIntent().removeExtra("toast");
		}

		// A saved "username" preference wins. The "email" extra, and failing that the field's
		// current text, is only the fallback. Example: with the preference "a@x" and the extra
		// "b@x", the field gets "a@x".
		emailField.setText(getSharedPreferences("GLOBAL", 0).getString("username",
				getIntent().hasExtra("email") ? getIntent().getStringExtra("email") : emailField.getText().toString()));
		passwordField.setText(getIntent().hasExtra("password") ? getIntent().getStringExtra("password") : passwordField.getText().toString());

		// A missing "id" means register mode. For an unknown value titleText stays 0.
		final int mode = getIntent().getIntExtra("id", REQUEST_CODE_REGISTER);
		int titleText = 0;
		switch (mode) {
			case REQUEST_CODE_LOGIN:
				titleText = R.string.login;
				break;
			case REQUEST_CODE_REGISTER:
				titleText = R.string.register;
				break;
			case Login.REQUEST_CODE_FORGOT_PASSWORD:
				titleText = R.string.forgot_password_title;
				break;
		}
		Util.setActionBarTitle(this, titleText, false);

		// The warning block appears in login and forgot-password modes with texts chosen per mode.
		// Its click only does something in forgot-password mode, where it opens a support article
		// in the browser.
		findViewById(R.id.warning).setVisibility(mode == REQUEST_CODE_LOGIN || mode == REQUEST_CODE_FORGOT_PASSWORD ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.warning_title)).setText(mode == REQUEST_CODE_FORGOT_PASSWORD ? R.string.warning_forgot_password_title : R.string.warning_login_title);
		((TextView) findViewById(R.id.warning_text)).setText(mode == REQUEST_CODE_FORGOT_PASSWORD ? R.string.warning_forgot_password_text : R.string.warning_login_text);
		findViewById(R.id.warning).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mode) {
					case REQUEST_CODE_FORGOT_PASSWORD:
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/solution/articles/9000124817-inloggen-en-registreren")));
						break;
				}
			}
		});

		findViewById(R.id.forgot_password).setVisibility(mode == REQUEST_CODE_LOGIN ? View.VISIBLE : View.GONE);
		findViewById(R.id.register_help).setVisibility(mode == REQUEST_CODE_REGISTER ? View.VISIBLE : View.GONE);

		findViewById(R.id.info).setVisibility(mode == REQUEST_CODE_REGISTER ? View.VISIBLE : View.GONE);

		findViewById(R.id.agree_terms).setVisibility(mode == REQUEST_CODE_REGISTER ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.agree_terms)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView) findViewById(R.id.agree_terms)).setLinkTextColor(getResources().getColor(R.color.setup_link));

		// In forgot-password mode only the email is asked for, and the button is labelled as a
		// password reset.
		findViewById(R.id.password).setVisibility(mode == REQUEST_CODE_FORGOT_PASSWORD ? View.GONE : View.VISIBLE);
		findViewById(R.id.password_container).setVisibility(mode == REQUEST_CODE_FORGOT_PASSWORD ? View.GONE : View.VISIBLE);
		((Button) findViewById(R.id.button)).setText(mode == REQUEST_CODE_REGISTER ? R.string.register : mode == REQUEST_CODE_LOGIN ? R.string.login : R.string.reset_password_label);

		// Listeners are recreated on every refreshForm run, so they always capture the current
		// field views.
		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
				// The mode is read again from the intent at click time, so a switch to login mode
				// made by requestNewPassword takes effect.
				switch (getIntent().getIntExtra("id", REQUEST_CODE_REGISTER)) {
					case REQUEST_CODE_REGISTER:
						register();
						break;
					case REQUEST_CODE_LOGIN:
						login();
						break;
					case Login.REQUEST_CODE_FORGOT_PASSWORD:
						requestNewPassword();
						break;
				}
			}
		});

		findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Starts a copy of this activity carrying the same extras plus forgot-password
				// mode and the typed email. It is started for result so that onActivityResult sees
				// its RESULT_OK.
				Intent intent = new Intent(getIntent());
				intent.putExtra("id", Login.REQUEST_CODE_FORGOT_PASSWORD);
				intent.putExtra("email", getEmail());
				startActivityForResult(intent, Login.REQUEST_CODE_FORGOT_PASSWORD);
			}
		});

		// Show and hide swap which toggle is visible and set the password field's input type to
		// visible or masked text.
		findViewById(R.id.show).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				findViewById(R.id.show).setVisibility(View.GONE);
				findViewById(R.id.hide).setVisibility(View.VISIBLE);
				passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
			}
		});

		findViewById(R.id.hide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				findViewById(R.id.hide).setVisibility(View.GONE);
				findViewById(R.id.show).setVisibility(View.VISIBLE);
				passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			}
		});

		findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(Login.this)
						.setTitle(R.string.register_info_title)
						.setMessage(R.string.register_info_message)
						.setPositiveButton(android.R.string.ok, null)
						.create()
						.show();
			}
		});
	}

	@SuppressLint("InlinedApi")
	private void login() {
		final String email = ((EditText) findViewById(R.id.email)).getText().toString();
		final String password = ((EditText) findViewById(R.id.password)).getText().toString();

		// The GLOBAL preferences, including the saved username, are cleared with a synchronous
		// commit, and Util.clearApplicationData is called before the request. The username is
		// written back only on success.
		SharedPreferences preferences = getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.clear();
		preferencesEditor.commit();
		Util.clearApplicationData(this, false);

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.register_progress));
		progressDialog.show();
		UserAsync.login(this, email, password, new Async.WebserviceListener() {
			@Override
			public void onResult(Navajo result) {
				progressDialog.dismiss();

				getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putString("username", email).apply();

				if (Util.isWedstrijdzakenApp()) {
					// Walking backward keeps the indexes of unchecked entries stable while entries
					// with a non-null PersonInternalId are removed. Example: with elements 0 to 2
					// and only 1 flagged, i=2 is kept, i=1 is removed and i=0 is kept, leaving
					// two.
					for (int i = result.getMessage("Person").getElements().size() - 1; i >= 0; i--) {
						if (result.getMessage("Person").getMessage(i).getProperty("PersonInternalId").getValue() != null) {
							result.getMessage("Person").removeMessage(result.getMessage("Person").getMessage(i));
						}
					}
				}

				// Counted after the wedstrijdzaken filter, so that one person left goes the single
				// person's way and none left gets the refusal.
				boolean multiplePersons = result.getMessage("Person").getElements().size() > 1;

				// Checks run in order. Backend comes first, then Club, which is skipped under
				// Util.isWedstrijdzakenApp(). Then more than one person goes to ChooseLink with
				// the whole result, and exactly one goes to Registration via the "Person@0"
				// message. With no persons, that app shows a refusal and any other opens the guest
				// screen.
				if (result.getMessage("Backend") != null) {
					User.setBackendUser(Login.this, result.getMessage("Backend"));
					startActivity(new Intent(Login.this, NavigationActivity.class));
				} else if (result.getMessage("Club") != null && !Util.isWedstrijdzakenApp()) {
					User.setClubUser(Login.this, result.getMessage("Club"));
					startActivity(new Intent(Login.this, NavigationActivity.class));
				} else if (multiplePersons) {
					startActivity(new Intent(Login.this, ChooseLink.class).putExtra(ChooseLink.EXTRA_KEY_NAME, result));
				} else if (result.getMessage("Person").getElements().size() == 1) {
					User.setUser(Login.this, result.getMessage("Person@0"));
					startActivity(new Intent(Login.this, Registration.class));
				} else if (Util.isWedstrijdzakenApp()) {
					Util.showText(Login.this, R.string.not_allowed_for_wedstrijdzaken, Style.ALERT);
				} else {
					User.setGuestUser(Login.this);
					startActivity(new Intent(Login.this, Guest.class));
				}
			}

			@Override
			public void onError(int messageId, Style style) {
				progressDialog.dismiss();
				// no_expected_result in register mode starts a password-reset request instead of
				// showing a message. In other modes it is shown as wrong_credentials, and any
				// other id is shown unchanged.
				if (messageId == R.string.no_expected_result) {
					if (getIntent().getIntExtra("id", REQUEST_CODE_REGISTER) == REQUEST_CODE_REGISTER) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								requestNewPassword();
							}
						});
						return;
					}
					messageId = R.string.wrong_credentials;
				}
				Util.showText(Login.this, messageId, style);
			}

			@Override
			public void onConditionErrors(final Message conditions) {
				try {
					// Only the first condition is inspected. A missing list entry or Id property
					// throws and is swallowed, falling through to the report path. For the terms
					// condition the progress dialog stays up while the terms dialog is shown.
					if ("SINGLE_ACCOUNT_ACCEPT_TERMS".equals(((Message) conditions.getElements().get(0)).getProperty("Id").getValue())) {
						// The listener itself is passed on, so the reply to addApplication goes
						// through this same routing.
						final Async.WebserviceListener listener = this;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAcceptTermsDialog(listener);
							}
						});
						return;
					}
				} catch (Throwable ignored) {
				}
				progressDialog.dismiss();
				Report.conditionErrors(Login.this, conditions);
			}
		});
	}

	private void showAcceptTermsDialog(final Async.WebserviceListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(Login.this)
				.setCancelable(false)
				.setTitle(R.string.single_account_accept_terms_title)
				.setMessage(R.string.single_account_accept_terms_message)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Cancel passes null, so the first condition lookup in onConditionErrors
						// throws inside its try. The code then falls through to dismissing the
						// progress dialog and reporting.
						listener.onConditionErrors(null);
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						addApplication(listener);
					}
				})
				.create();
		// The message view is looked up after show(), when the dialog's views exist, so that links
		// in the terms text can be tapped.
		dialog.show();

		((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void addApplication(Async.WebserviceListener listener) {
		// Resends the current email and password field values with the original login listener, so
		// a success is routed like a normal login.
		UserAsync.addApplication(Login.this, ((EditText) findViewById(R.id.email)).getText().toString(), ((EditText) findViewById(R.id.password)).getText().toString(), listener);
	}

	/**
	 * Runs from the button in forgot-password mode, and in register mode after login reports
	 * no_expected_result.
	 */
	private void requestNewPassword() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.request_progress));
		progressDialog.show();
		UserAsync.requestNewPassword(this, ((EditText) findViewById(R.id.email)).getText().toString(), new Async.WebserviceListener() {
			@Override
			public void onError(int messageId, Style style) {
				progressDialog.dismiss();
				Util.showText(Login.this, messageId, style);
			}

			@Override
			public void onConditionErrors(Message conditions) {
				progressDialog.dismiss();
				Report.conditionErrors(Login.this, conditions);
			}

			@Override
			public void onResult(Navajo result) {
				progressDialog.dismiss();

				// In register mode a successful reset shows username_already_exists, switches the
				// "id" extra to login mode and redraws the form through refreshForm.
				if (getIntent().getIntExtra("id", REQUEST_CODE_REGISTER) == REQUEST_CODE_REGISTER) {
					Util.showText(Login.this, R.string.username_already_exists, Style.ALERT);
					getIntent().putExtra("id", REQUEST_CODE_LOGIN);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshForm();
						}
					});
				} else {
					// RESULT_OK tells the caller's onActivityResult to clear its password field.
					// The email is committed synchronously as the username before finish, so the
					// caller's refreshForm picks it up on resume.
					setResult(RESULT_OK);
					getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putString("username", ((EditText) findViewById(R.id.email)).getText().toString()).commit();
					finish();
				}
			}
		});
	}

	private String getEmail() {
		return ((EditText) findViewById(R.id.email)).getText().toString();
	}

	private String getPassword() {
		return ((EditText) findViewById(R.id.password)).getText().toString();
	}

	private void register() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.request_progress));
		progressDialog.show();

		UserAsync.registerAccount(this, getEmail(), getPassword(), new Async.WebserviceListener() {
			@Override
			public void onError(int messageId, Style style) {
				progressDialog.dismiss();
				Util.showText(Login.this, messageId, style);
				// The error's text is also sent to Report.warn.
				Report.warn(Login.this, new Exception(Login.this.getString(messageId)));
			}

			@Override
			public void onConditionErrors(Message conditions) {
				// Only the last condition dismisses the dialog and has its Description shown;
				// earlier ones are passed over.
				for (int i = 0; i < conditions.getArraySize(); i++) {
					if (i == conditions.getArraySize() - 1) {
						progressDialog.dismiss();
						Util.showText(Login.this, conditions.getMessage(i).getProperty("Description").getValue(), Style.ALERT);
					}
				}
			}

			@Override
			public void onResult(Navajo result) {
				progressDialog.dismiss();
				// Opens a new copy of this activity in login mode, with the typed credentials
				// prefilled and a confirmation toast. This instance is not finished.
				Intent intent = new Intent(getIntent());
				intent.putExtra("id", Login.REQUEST_CODE_LOGIN);
				intent.putExtra("email", getEmail());
				intent.putExtra("password", getPassword());
				intent.putExtra("toast", R.string.new_account_requested);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
