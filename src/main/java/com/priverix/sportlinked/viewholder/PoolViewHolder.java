/*
 * Binds a two-line row (a name and a details line from list_item_name_with_details) for a pool
 * list, either from a Pool or from one of several fixed placeholder rows. Callers pick one fill
 * method per position, and each method overwrites both text views, so a recycled row never keeps
 * text from an earlier use.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.Pool;
import com.priverix.sportlinked.model.Team;

public class PoolViewHolder extends RecyclerView.ViewHolder {

    /**
     * Takes a row that is already inflated; the other constructor inflates the standard layout
     * itself.
     */
    public PoolViewHolder(View itemView) {
        super(itemView);
    }

    public PoolViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is used only
        // for its context and layout params.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_name_with_details, parent, false));
    }

    /**
     * The name is the competition kind, resolved against the fragment's activity. The details line
     * joins the class and pool names with a hyphen, so class "A" and pool "2" give "A-2".
     */
    public void fillWith(Fragment fragment, Pool pool) {
        ((TextView) itemView.findViewById(R.id.name)).setText(pool.getCompetitionKindName(fragment.getActivity()));
        ((TextView) itemView.findViewById(R.id.details)).setText(pool.getClassName() + "-" + pool.getPoolName());
    }

    public void fillWithEmptyPools() {
        ((TextView) itemView.findViewById(R.id.name)).setText(R.string.no_pools);
        ((TextView) itemView.findViewById(R.id.details)).setText(R.string.no_results);
    }

    /**
     * Labels the row as unbound matches and shows the team's name as the details.
     */
    public void fillWithTeam(Team team) {
        ((TextView) itemView.findViewById(R.id.name)).setText(R.string.unbound_matches);
        ((TextView) itemView.findViewById(R.id.details)).setText(team.getTeamName());
    }

    public void fillWithOfficialMatches() {
        ((TextView) itemView.findViewById(R.id.name)).setText(R.string.official_matches);
        ((TextView) itemView.findViewById(R.id.details)).setText(R.string.finalized);
    }

    public void fillWithEmptyProgram() {
        ((TextView) itemView.findViewById(R.id.name)).setText(R.string.no_program_items);
        ((TextView) itemView.findViewById(R.id.details)).setText(R.string.no_results);
    }

    public void fillWithFullProgram() {
        ((TextView) itemView.findViewById(R.id.name)).setText(R.string.total);
        ((TextView) itemView.findViewById(R.id.details)).setText(R.string.full_program);
    }

}
