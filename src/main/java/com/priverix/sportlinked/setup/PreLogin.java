/*
 * Entry screen with a register button and a login button. Both open Login with the int extra "id"
 * set to the mode that Login.refreshForm then builds its form for. When any of the three app
 * checks in onCreate is true, it also shows the icon and an upper-cased app name.
 */
package com.priverix.sportlinked.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatActivity;
import com.priverix.sportlinked.util.Util;

public class PreLogin extends AnalyticsAppCompatActivity {
	/**
	 * Shared by both buttons: the register view selects REQUEST_CODE_REGISTER and any other view
	 * selects REQUEST_CODE_LOGIN.
	 */
	private View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PreLogin.this, Login.class);
			intent.putExtra("id", v.getId() == R.id.register ? Login.REQUEST_CODE_REGISTER : Login.REQUEST_CODE_LOGIN);
			startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_login);

		if (Util.isWedstrijdzakenApp() || Util.isVoetbalnlApp() || Util.isUnionApp()) {
			findViewById(R.id.icon).setVisibility(View.VISIBLE);
			findViewById(R.id.app_name).setVisibility(View.VISIBLE);

			TextView appName = (TextView) findViewById(R.id.app_name);
			// Upper-cases whatever text the layout already gives the view.
			appName.setText(appName.getText().toString().toUpperCase());
		}

		findViewById(R.id.register).setOnClickListener(loginClickListener);
		findViewById(R.id.login).setOnClickListener(loginClickListener);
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
