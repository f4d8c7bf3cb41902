/*
 * A step page with one remarks text box tied to the event's description. Every edit is written
 * straight into the event, and updateUI copies the description back into the box. The watcher is
 * attached before the first updateUI, so that first setText also triggers afterTextChanged and
 * writes the same text back.
 */
package com.priverix.sportlinked.dwf;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.priverix.sportlinked.R;

public class DWFMatchEventCreateRemarksFragment extends AbstractDWFMatchEventCreateChildFragment {

    @Override
    public int getRootLayout() {
        return R.layout.fragment_match_event_remarks;
    }

    @Override
    public void initUI() {
        ((EditText) findViewById(R.id.remarks)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                getDWFMatchEvent().setEventDescription(s.toString());
            }
        });

        updateUI();
    }

    @Override
    public int getTitle() {
        return R.string.remarks_allcaps;
    }

    @Override
    public void updateUI() {
        ((EditText) findViewById(R.id.remarks)).setText(getDWFMatchEvent().getEventDescription());
    }

}
