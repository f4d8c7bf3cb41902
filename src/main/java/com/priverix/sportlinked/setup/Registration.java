/*
 * Sign-up activity that hosts the personal-data fragment and relabels its save button as "next". A
 * tap asks the fragment in R.id.person_preferences to save. Only when that save reports done does
 * the activity open the navigation screen in a fresh task and finish. The up arrow closes the
 * screen without saving.
 */
package com.priverix.sportlinked.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatActivity;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.person.PersonalDataFragment;
import com.priverix.sportlinked.util.Util;

public class Registration extends AnalyticsAppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);

        ((Button) findViewById(R.id.save)).setText(R.string.next);
        // The fragment is looked up on every click rather than kept in a field. The layout must
        // therefore already hold a PersonalDataFragment under R.id.person_preferences, or the cast
        // throws.
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PersonalDataFragment)getSupportFragmentManager().findFragmentById(R.id.person_preferences)).save(new Async.BaseCacheListener() {
                    @Override
                    public void done(Object successObject) {
                      // Navigation opens only from done. A save that never reaches done leaves the
                      // user on this screen.
                      openNavigation();
                    }
                });

            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        Util.setActionBarTitle(this, R.string.my_data, false);
    }

    private void openNavigation () {
        Intent intent = new Intent(this, NavigationActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so back from the dashboard cannot
        // return to registration. finish() also closes this instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home. Nothing is saved on
            // this path.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
