package com.priverix.sportlinked.setup;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's spinner calls the selection listener at once on every setSelection, even for the
 * selected position; Android tells it only of a change, at the next layout. PersonalDataFragment
 * selects in updateUI and updates on selection, so the shortcut would recurse without end.
 * Spinners of the app are AppCompatSpinners, which get this shadow through their own (below), so a
 * sandbox that made them earlier with Robolectric's shadow does not keep that one.
 */
@Implements(AbsSpinner.class)
public class QuietSpinnerShadow extends ShadowAbsSpinner {

	@RealObject
	private AbsSpinner spinner;

	@Implementation
	@Override
	protected void setSelection(int position) {
		reflector(Reflector.class, spinner).setSelection(position);
	}

	@Implements(android.support.v7.widget.AppCompatSpinner.class)
	public static class AppCompat extends QuietSpinnerShadow {
	}

	@ForType(AbsSpinner.class)
	interface Reflector {
		@Direct
		void setSelection(int position);
	}
}
