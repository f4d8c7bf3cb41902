/*
 * Both setSelection overloads check whether the requested position is already selected before
 * handing off to AppCompatSpinner, so the listener also hears about re-selections.
 */
package com.priverix.sportlinked.util.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/*
* Spinner that triggers the callback onItemSelected() when instructed to set the previously selected item
*
* */
public class SameSelectionSpinner extends AppCompatSpinner {
  public SameSelectionSpinner(Context context) {
    super(context);
  }

  public SameSelectionSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SameSelectionSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override public void setSelection(int position, boolean animate) {
    // This must be read before super runs, because afterwards the selected position equals the
    // argument. AdapterView fires no selection event for an unchanged position, so the listener is
    // called here with the current view and id. A changed position is left to the base class's own
    // event, which avoids a double call.
    boolean sameSelected = position == getSelectedItemPosition();
    super.setSelection(position, animate);
    if (sameSelected) {
      getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
    }
  }

  @Override public void setSelection(int position) {
    // Same check and direct call as the two-argument overload, for callers that do not pass an
    // animate flag.
    boolean sameSelected = position == getSelectedItemPosition();
    super.setSelection(position);
    if (sameSelected) {
      getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
    }
  }
}
