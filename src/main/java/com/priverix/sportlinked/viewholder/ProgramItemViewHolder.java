/*
 * Base view holder for program list rows. It inflates a row layout with or without a date header
 * and fills the fields every program type shares. The subclasses call this fillWith first and then
 * add their own content.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;

public class ProgramItemViewHolder extends RecyclerView.ViewHolder {
    public ProgramItemViewHolder(ViewGroup parent, boolean hasHeader) {
        // The flag picks between the two row layouts. Only the header variant contains the header
        // view.
        super(LayoutInflater.from(parent.getContext()).inflate(hasHeader ? R.layout.list_item_program_with_header : R.layout.list_item_program, parent, false));
    }
    /**
     * Always inflates the header layout. Both subclasses shown here use this constructor.
     */
    public ProgramItemViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_program_with_header, parent, false));
    }

    public void fillWith(Fragment fragment, ProgramItem program, boolean detailMode, boolean opponentTeam, boolean ownTeam) {
        ((TextView)itemView.findViewById(R.id.time)).setText(DateUtil.getFormattedTime(program.getStartTime()));

        // Made visible on every bind because a recycled row may have it hidden. Subclasses may
        // hide it again afterwards.
        itemView.findViewById(R.id.function_container).setVisibility(View.VISIBLE);

        // The home label's highlight follows opponentTeam and the away label's follows ownTeam.
        Util.highlight(opponentTeam, (TextView)itemView.findViewById(R.id.home), fragment.getResources());
        Util.highlight(ownTeam, (TextView)itemView.findViewById(R.id.away), fragment.getResources());

        // Without the header layout findViewById returns null, so the date header is skipped.
        if (itemView.findViewById(R.id.header) != null) {
            ((TextView) itemView.findViewById(R.id.header)).setText(DateUtil.getFormattedDayNameWithNumberAndMonth(program.getTimestamp()));
        }
    }

}
