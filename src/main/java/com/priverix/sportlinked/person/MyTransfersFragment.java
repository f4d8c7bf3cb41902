/*
 * Shows the user's transfers in a list that refreshes from the backend. refreshImpl asks
 * PersonAsync.getTransfers for the current user. On a result it loads the reply into the transfers
 * field on the UI thread and notifies the adapter; the adapter reads that same object, so the list
 * shows the new rows. On an error or on condition errors it reports them and ends the refresh
 * without touching the list.
 */
package com.priverix.sportlinked.person;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Transfer;
import com.priverix.sportlinked.model.Transfers;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.fragments.RefreshFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.TransferViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class MyTransfersFragment extends RefreshFragment implements DetailFragment {
    /**
     * Starts empty so the adapter has a list to read before the first result arrives. It is the
     * only store the adapter reads.
     */
    private Transfers transfers = new Transfers();

    @Override
    public int getTitle() {
        return R.string.my_transfers;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_mytransfers;
    }

    /**
     * Sets up the list and the info button. updateUI depends on the adapter set here.
     */
    @Override
    public void initUIAfterRefresh() {
        ((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new TransferAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens one of two support pages in a browser: the first when isVoetbalnlApp or
                // isWedstrijdzakenApp is true, the second otherwise.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Util.isVoetbalnlApp() || Util.isWedstrijdzakenApp() ?
                        "https://support.example/support/solutions/articles/9000062735" : "https://support.example/support/solutions/folders/9000165965")));
            }
        });
    }

    /**
     * Adapter over the fragment's transfers field. getItems returns the field on every call, so
     * the adapter reads the latest loaded contents without being rebuilt.
     */
    class TransferAdapter extends AdvancedRecyclerViewAdapter {
        public TransferAdapter() {
            super(false, false);
        }

        @Override
        public List<Transfer> getItems() {
            return transfers;
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            return createTransferViewHolder(parent, viewType);
        }

        public TransferViewHolder createTransferViewHolder(ViewGroup parent, int viewType) {
            return new TransferViewHolder(parent);
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, Object item) {
            // Items are cast without a check. The list must therefore hold only Transfer objects,
            // and every content holder must be a TransferViewHolder, which
            // onCreateContentViewHolder ensures.
            bindTransfer((TransferViewHolder) holder, (Transfer) item);
        }

        public void bindTransfer(TransferViewHolder holder, Transfer item) {
            holder.fillWith(item, false);
        }
    }

    @Override
    public void refreshImpl(boolean cachOnly, final Activity activity) {
        PersonAsync.getTransfers(activity, getUser(), new Async.WebserviceListener() {
            @Override
            public void onError(int messageId, Style style) {
                Util.showText(activity, messageId, style);
                doneRefreshing();
            }

            @Override
            public void onConditionErrors(Message message) {
                Report.conditionErrors(activity, message);
                doneRefreshing();
            }

            @Override
            public void onResult(final Navajo result) {
                // The reply is applied on the UI thread because it changes the list the adapter
                // reads and then refreshes the view.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        transfers.loadFromNavajo(result, getUser(), activity, false);
                        updateUI();
                        doneRefreshing();
                    }
                });
            }
        });
    }

    /**
     * Requires initUIAfterRefresh to have set the adapter first; before that, getAdapter returns
     * null.
     */
    public void updateUI() {
        ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
    }
}
