/*
 * Row for an official linked to a visited official. It passes every constructor variant through to
 * OfficialViewHolder and uses its binding, then rewrites the function line as the lowercased
 * official type, a colon, and the visited official's full name.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.OfficialOfficial;

public class OfficialOfficialViewHolder extends OfficialViewHolder<OfficialOfficial> {

    public OfficialOfficialViewHolder(int layoutResource, ViewGroup parent) {
        super(layoutResource, parent);
    }

    public OfficialOfficialViewHolder(ViewGroup parent, boolean dwfLayout) {
        super(parent, dwfLayout);
    }

    public OfficialOfficialViewHolder(ViewGroup parent, boolean forceShowImage, boolean dwfLayout) {
        super(parent, forceShowImage, dwfLayout);
    }

    public OfficialOfficialViewHolder(ViewGroup parent, int layoutResource, boolean dwfLayout) {
        super(parent, layoutResource, dwfLayout);
    }

    public OfficialOfficialViewHolder(ViewGroup parent, int layoutResource, boolean forceShowImage, boolean dwfLayout) {
        super(parent, layoutResource, forceShowImage, dwfLayout);
    }

    @Override
    public void fillWith(Fragment fragment, OfficialOfficial item, boolean fromHome, View.OnClickListener listener) {
        super.fillWith(fragment, item, fromHome, listener);

        // Any exception while building this text, such as a missing type description or visited
        // official, leaves the function text set by the parent binding in place.
        try {
            ((TextView) itemView.findViewById(R.id.function)).setText(item.getOfficialTypeDescription().toLowerCase() + ": " + item.getVisitedOfficial().getFullName(true));
        } catch (Exception e) {
        }
    }
}
