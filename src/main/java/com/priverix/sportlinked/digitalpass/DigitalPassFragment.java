/*
 * Renders one page of the digital pass: the person's photo, id, names, age class, and a label that
 * is either the pass label or a trainer license description. The pager creates each page and sets
 * a license through setArguments, except on page 0. initUI sets a logo and background that depend
 * on the union, then loads the pass from Cache. On success it fills the views on the UI thread. On
 * error it only hides the loading indicator. Tapping the flip container turns the card between its
 * front and back views.
 */
package com.priverix.sportlinked.digitalpass;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dwf.DWFStyleFragment;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.DigitalPassForPerson;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.TrainerLicense;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.FlipAnimation;

public class DigitalPassFragment extends AnalyticsFragment implements DWFStyleFragment {

	/**
	 * Stays null when no arguments were set, which marks the base pass page.
	 */
	private TrainerLicense trainerLicense;

	@Override
	public void setArguments(Bundle bundle) {
		super.setArguments(bundle);
		this.trainerLicense = TrainerLicense.fromBundle(bundle);
	}

	
	
	/**
	 * Both views are animated together through their shared parent. If the front view is already
	 * GONE (the back is showing), the animation is reversed so it turns back to the front.
	 */
	private void flipView(View visibleView, View hiddenView) {
    	final ViewGroup container = (ViewGroup)visibleView.getParent();
        FlipAnimation flipAnimation = new FlipAnimation(visibleView, hiddenView);
        boolean wasVisible = visibleView.getVisibility() == View.GONE;

        if (wasVisible)
            flipAnimation.reverse();
        container.startAnimation(flipAnimation);
    }
    
	@Override
	public int getRootLayout() {
		return R.layout.list_item_digital_pass;
	}

	@Override
	public void initUI() {
		final Activity activity = getActivity();
        
        final Person currentPerson = Person.getPerson(activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE));
        
        ((ImageView)findViewById(R.id.union_image)).setImageResource(Util.getLogoForUnion(currentPerson.getUnionId()));
        ((ImageView)findViewById(R.id.background_image)).setImageResource(Util.getUnionSpecificBackGround(currentPerson.getUnionId()));
        
		
		// The two boolean flags are set the other way round from the activity's call for the same
		// cache type.
		Cache.getOrLoad(Cache.CacheType.DigitalPassForPerson, activity, true, false, new Async.CacheListener() {
			
			@Override
			public void done(Object object) {
				showPass((DigitalPassForPerson)object);
			}
			
			public void showPass(final DigitalPassForPerson digitalPassForPerson) {
				if (digitalPassForPerson == null || currentPerson == null) {
					// no pass
					return;
				}
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The callback may run off the main thread, so every view update here is
						// posted to the UI thread.
						currentPerson.fillImageView(activity, ((ImageView)findViewById(R.id.image)), false, true);
						findViewById(R.id.loading).setVisibility(View.GONE);
						findViewById(R.id.sportlink_image).setVisibility(View.VISIBLE);
						findViewById(R.id.flip_container).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								flipView(findViewById(R.id.front), findViewById(R.id.back));
							}
						});
						// Runs the same flip as a tap, so the card turns over once as soon as the
						// data is shown.
						findViewById(R.id.flip_container).performClick();
						
						// The birth date is shown only for persons for whom Util.isKNVB is true.
						// For everyone else it stays at its layout visibility.
						if (Util.isKNVB(currentPerson)) {
							findViewById(R.id.birthdate).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.birthdate)).setText(DateUtil.getFormattedBirthDay(digitalPassForPerson.getBirthDate()));
						}
						findViewById(R.id.personid).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.personid)).setText(currentPerson.getPersonId());
						((TextView)findViewById(R.id.first_name)).setText(digitalPassForPerson.getPerson().getFirstName(true));
						((TextView)findViewById(R.id.last_name)).setText(digitalPassForPerson.getPerson().getLastName(true));
						((TextView)findViewById(R.id.ageclass)).setText(digitalPassForPerson.getPerson().getAgeClass());
						// A license page shows the full description of its license instead of the
						// pass label.
						if (trainerLicense == null) {
							((TextView)findViewById(R.id.label)).setText(digitalPassForPerson.getDigitalPassLabel().trim());
						} else {
							((TextView)findViewById(R.id.label)).setText(trainerLicense.getFullLicenseDescription());
						}
						// The UEFA logo appears only on license pages for KNVB persons. It is
						// hidden on the base page and for other persons.
						findViewById(R.id.uefa_logo).setVisibility(Util.isKNVB(currentPerson) && trainerLicense != null ? View.VISIBLE : View.GONE);
					}
				});
			}
			
			@Override
			public void error() {
				// Error path: the loading indicator is hidden and the pass fields stay empty.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.loading).setVisibility(View.GONE);						
					}
				});
			}
		}, currentPerson);
	}
	
}
