/*
 * Base presence list screen: subclasses supply the fetch, parse, save and filter steps, and decide
 * who is a manager and what locking means. A refresh fetches the list, hands the response to
 * loadList and redraws. The three status buttons change the user's own entry and save it at once.
 * Tapping a row saves at once for a non-manager, but a manager's row changes only raise the
 * unsaved-changes flag. Those changes are then saved by the lock button, or by confirming the
 * dialog shown on back press. The list and its counters are recomputed from getFiltered every time
 * they are drawn.
 */
package com.priverix.sportlinked.program;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.dwf.DWFStyleFragment;
import com.priverix.sportlinked.model.PresencePerson;
import com.priverix.sportlinked.util.BackPressBeforeCloseHandler;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.fragments.RefreshFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.RecyclerViewAdapterSection;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.PresencePersonViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPresenceListFragment extends RefreshFragment implements BackPressBeforeCloseHandler, DetailFragment {

    /**
     * Set only by a manager's row taps and cleared only by a successful saveList; while it is set,
     * a back press asks before leaving.
     */
    private boolean hasUnsavedChanges = false;
    /**
     * Tracks whether the list is moving; it is passed to each row binding, and returning to idle
     * triggers a full redraw.
     */
    private boolean scrolling = false;

    @Override
    public int getRootLayout() {
        return R.layout.fragment_presence_list;
    }

    protected abstract PresencePerson getUserPresencePerson(final Activity activity);

    protected abstract boolean isManager();

    protected abstract boolean isLocked(PresencePerson presencePerson);

    protected int getConfirmPresenceLockTitle() {
        return R.string.confirm_presence_lock_title;
    }

    protected abstract int getConfirmPresenceLockMessage();

    protected int getPresenceLockInfoTitle() {
        return R.string.presence_lock_info_title;
    }

    protected abstract int getPresenceLockInfoMessage();

    protected abstract void lock();

    protected abstract List<PresencePerson> getFiltered(final Activity activity);

    protected abstract void asyncUpdateList(final Activity activity, final PresencePerson presencePerson, final Async.WebserviceListener webserviceListener);

    protected abstract void asyncGetList(final Activity activity, final Async.WebserviceListener webserviceListener);

    protected abstract void loadList(final Navajo navajo);

    protected abstract String getFunction(final PresencePerson presencePerson);

    /**
     * The same RecyclerView is looked up for each call; a new adapter and a new divider decoration
     * are attached on every call of this method.
     */
    @Override
    public void initUIAfterRefresh() {
        ((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new PresenceListAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        findViewById(R.id.lock_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Managers are asked to confirm, then every entry is locked and the whole list is
                // saved; others only see an explanation and nothing changes.
                if (isManager()) {
                    new AlertDialog.Builder(getActivity())
                        .setTitle(getConfirmPresenceLockTitle())
                        .setMessage(getConfirmPresenceLockMessage())
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                lock();
                                saveList();
                            }
                        })
                        .create()
                        .show();
                } else {
                    new AlertDialog.Builder(getActivity())
                        .setTitle(getPresenceLockInfoTitle())
                        .setMessage(getPresenceLockInfoMessage())
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
                }
            }
        });

        final View.OnClickListener statusClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button handlers act only on the user's own entry, never on the rows of the
                // list.
                final PresencePerson presencePerson = getUserPresencePerson(getActivity());
                if (presencePerson != null) {
                    // A locked entry of a non-manager is refused before its status is changed.
                    if (presencePerson.isLocked() && !presencePerson.isManager()) {
                        Util.showText(getActivity(), getPresenceNotAllowedStringId(), Style.INFO);
                        return;
                    }
                    switch (v.getId()) {
                        case R.id.present:
                            presencePerson.setPresent();
                            break;
                        case R.id.reserve:
                            presencePerson.setReserve();
                            break;
                        case R.id.absent:
                            presencePerson.setAbsent();
                            break;
                    }
                    // The status is changed locally before saving, so a failed save leaves the new
                    // status in memory until the next refresh.
                    savePersonPresence(presencePerson);
                }
            }
        };

        findViewById(R.id.present).setOnClickListener(statusClickListener);
        findViewById(R.id.reserve).setOnClickListener(statusClickListener);
        findViewById(R.id.absent).setOnClickListener(statusClickListener);

        updateUI();
    }

    /**
     * Saves the whole list: a null person is passed, unlike savePersonPresence. The progress
     * dialog cannot be cancelled, so the screen stays blocked until a callback dismisses it.
     */
    private void saveList() {
        final Activity activity = getActivity();
        if (activity != null) {
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getString(R.string.saving));
            progressDialog.show();

            asyncUpdateList(activity, null, new Async.WebserviceListener() {
                @Override
                public void onResult(final Navajo navajo) {
                    progressDialog.dismiss();
                    AbstractPresenceListFragment.this.loadList(navajo);
                    // Only cleared on success; after an error the flag stays set, so a later back
                    // press still asks to save.
                    hasUnsavedChanges = false;
                    // The redraw is posted with runOnUiThread, so the views change on the UI
                    // thread whichever thread delivers the result.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUI();
                        }
                    });
                }

                @Override
                public void onError(final int errorStringId, final Style style) {
                    progressDialog.dismiss();
                    Util.showText(activity, errorStringId, style);
                }

                @Override
                public void onConditionErrors(final Message conditionErrorMessages) {
                    progressDialog.dismiss();
                    Report.conditionErrors(activity, conditionErrorMessages);
                }
            });
        }
    }

    /**
     * Does nothing while the fragment has no activity. Otherwise it rebinds the rows, recounts the
     * totals and redraws the user's own three buttons. The button for the current status gets a
     * light icon on a coloured circle; the other two get coloured icons on plain circles.
     */
    protected void updateUI() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
            updateStatistics(activity);

            final PresencePerson presencePerson = getUserPresencePerson(activity);
            if (presencePerson != null) {
                ((ImageView) findViewById(R.id.present)).setImageResource(presencePerson.isPresent() ? R.drawable.check_large_light : R.drawable.check_positive_color);
                findViewById(R.id.present).setBackgroundResource(presencePerson.isPresent() ? R.drawable.circle_green : R.drawable.circle);
                ((ImageView) findViewById(R.id.reserve)).setImageResource(presencePerson.isReserve() ? R.drawable.question_large_light : R.drawable.question_neutral_color);
                findViewById(R.id.reserve).setBackgroundResource(presencePerson.isReserve() ? R.drawable.circle_yellow : R.drawable.circle);
                ((ImageView) findViewById(R.id.absent)).setImageResource(presencePerson.isAbsent() ? R.drawable.cross_large_light : R.drawable.cross_negative_color);
                findViewById(R.id.absent).setBackgroundResource(presencePerson.isAbsent() ? R.drawable.circle_red : R.drawable.circle);
                // The lock marker follows the user's own entry only, not the state of the list.
                findViewById(R.id.locked).setVisibility(presencePerson.isLocked() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Each counter filters the list again and counts one status. For example, five filtered people
     * with two present, one reserve, none absent and two unset show 2, 1, 0 and 2.
     */
    protected void updateStatistics(final Activity activity) {
        ((TextView)findViewById(R.id.total_present)).setText(String.valueOf(getPresent(getFiltered(activity)).size()));
        ((TextView)findViewById(R.id.total_reserve)).setText(String.valueOf(getReserve(getFiltered(activity)).size()));
        ((TextView)findViewById(R.id.total_absent)).setText(String.valueOf(getAbsent(getFiltered(activity)).size()));
        ((TextView)findViewById(R.id.total_nostatus)).setText(String.valueOf(getNoStatus(getFiltered(activity)).size()));
    }

    protected int getPresenceNotAllowedStringId() {
        return R.string.change_presence_not_allowed;
    }

    protected int getReserveLabelHeader() {
        return R.string.presence_reserve_allcaps;
    }

    protected int getPresentLabelHeader() {
        return R.string.presence_present_allcaps;
    }

    protected int getAbsentLabelHeader() {
        return R.string.presence_absent_allcaps;
    }

    public List<PresencePerson> getPresent(final List<PresencePerson> presencePersons) {
        final List<PresencePerson> present = new ArrayList<>();

        for (final PresencePerson presencePerson : presencePersons) {
            if (presencePerson.isPresent()) {
                present.add(presencePerson);
            }
        }

        return present;
    }

    public List<PresencePerson> getReserve(final List<PresencePerson> presencePersons) {
        final List<PresencePerson> reserve = new ArrayList<>();

        for (final PresencePerson presencePerson : presencePersons) {
            if (presencePerson.isReserve()) {
                reserve.add(presencePerson);
            }
        }

        return reserve;
    }

    public List<PresencePerson> getAbsent(final List<PresencePerson> presencePersons) {
        final List<PresencePerson> absent = new ArrayList<>();

        for (final PresencePerson presencePerson : presencePersons) {
            if (presencePerson.isAbsent()) {
                absent.add(presencePerson);
            }
        }

        return absent;
    }

    /**
     * A person counts as having no status only when none of the three flags is set.
     */
    public List<PresencePerson> getNoStatus(final List<PresencePerson> presencePersons) {
        final List<PresencePerson> noStatus = new ArrayList<>();

        for (final PresencePerson presencePerson : presencePersons) {
            if (!presencePerson.isPresent() && !presencePerson.isReserve() && !presencePerson.isAbsent()) {
                noStatus.add(presencePerson);
            }
        }

        return noStatus;
    }

    /**
     * doneRefreshing is called on every outcome, so the refresh indicator always stops, including
     * after errors.
     */
    @Override
    public void refreshImpl(final boolean userAction, final Activity activity) {
        asyncGetList(activity, new Async.WebserviceListener() {
            @Override
            public void onResult(final Navajo navajo) {
                loadList(navajo);
                doneRefreshing();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            }

            @Override
            public void onError(final int errorStringId, final Style style) {
                Util.showText(activity, errorStringId, style);
                doneRefreshing();
            }

            @Override
            public void onConditionErrors(final Message conditionErrorMessages) {
                Report.conditionErrors(activity, conditionErrorMessages);
                doneRefreshing();
            }
        });
    }

    /**
     * Returns true when nothing is pending. Otherwise it shows a dialog and returns false, leaving
     * the actual leaving to the dialog buttons. The activity must be a NavigationActivity for
     * those buttons to work.
     */
    @Override
    public boolean onBackPressed(final Activity activity) {
        if (!hasUnsavedChanges) {
            return true;
        } else {
            // Reuses the lock confirmation texts: confirming locks and saves before leaving, and
            // cancelling leaves at once and discards the unsaved changes.
            new AlertDialog.Builder(activity).setTitle(getConfirmPresenceLockTitle())
                    .setMessage(getConfirmPresenceLockMessage())
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            ((NavigationActivity)activity).forceOnBackPressed();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final ProgressDialog progressDialog = new ProgressDialog(activity);
                            progressDialog.setMessage(activity.getString(R.string.saving));
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // Entries are locked in memory before the save; if the save fails,
                            // they stay locked locally and the user stays on the screen.
                            lock();
                            asyncUpdateList(activity, null, new Async.WebserviceListener() {
                                @Override
                                public void onResult(final Navajo navajo) {
                                    AbstractPresenceListFragment.this.loadList(navajo);
                                    progressDialog.dismiss();
                                    ((NavigationActivity)activity).forceOnBackPressed();
                                }

                                @Override
                                public void onError(final int errorStringId, final Style style) {
                                    progressDialog.dismiss();
                                    Util.showText(activity, errorStringId, style);
                                }

                                @Override
                                public void onConditionErrors(final Message conditionErrorMessages) {
                                    progressDialog.dismiss();
                                    Report.conditionErrors(activity, conditionErrorMessages);
                                }
                            });
                        }
                    }).show();
        }

        return false;
    }

    /**
     * Saves a single person's entry. A locked entry may be saved only when that person is a
     * manager; otherwise only the not-allowed message is shown.
     */
    private void savePersonPresence(final PresencePerson presencePerson) {
        final Activity activity = getActivity();
        if (activity != null) {
            if (!presencePerson.isLocked() || presencePerson.isManager()) {
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(activity.getString(R.string.saving));
                progressDialog.show();

                asyncUpdateList(activity, presencePerson, new Async.WebserviceListener() {
                    @Override
                    public void onResult(final Navajo navajo) {
                        progressDialog.dismiss();
                        AbstractPresenceListFragment.this.loadList(navajo);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateUI();
                            }
                        });
                    }

                    @Override
                    public void onError(final int errorStringId, final Style style) {
                        progressDialog.dismiss();
                        Util.showText(activity, errorStringId, style);
                    }

                    @Override
                    public void onConditionErrors(final Message conditionErrorMessages) {
                        progressDialog.dismiss();
                        Report.conditionErrors(activity, conditionErrorMessages);
                    }
                });
            } else {
                Util.showText(activity, getPresenceNotAllowedStringId(), Style.INFO);
            }
        }
    }

    /**
     * setOnScrollListener replaces any earlier listener, so registering again on each resume does
     * not stack listeners.
     */
    @Override
    public void onResumeImpl() {
        ((RecyclerView)findViewById(R.id.list)).setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = true;
                } else {
                    scrolling = false;
                    // Rows may have been bound while scrolling with the scrolling flag set, so
                    // going idle rebinds everything with the flag cleared.
                    updateUI();
                }
            }
        });
    }

    class PresenceListAdapter extends AdvancedRecyclerViewAdapter {

        public PresenceListAdapter() {
            super(true, false);
        }

        @Override
        public int getHeaderLayout() {
            // Fragments that also implement DWFStyleFragment get the DWF header layout; all others
            // get the plain header.
            return AbstractPresenceListFragment.this instanceof DWFStyleFragment ? R.layout.list_item_header_dwf : R.layout.list_item_header;
        }

        /**
         * Builds four sections in a fixed order: present, reserve, absent and no status. Each
         * section computes its items on demand from getFiltered, so it reflects the current data
         * when it is asked.
         */
        @Override
        public List<RecyclerViewAdapterSection<PresencePerson>> getSections() {
            final List<RecyclerViewAdapterSection<PresencePerson>> sections = new ArrayList<>();

            sections.add(new RecyclerViewAdapterSection<PresencePerson>() {
                @Override
                public String getTitle() {
                    return getActivity().getString(getPresentLabelHeader());
                }

                @Override
                public List<PresencePerson> getSectionItems() {
                    return getPresent(getFiltered(getActivity()));
                }
            });

            sections.add(new RecyclerViewAdapterSection<PresencePerson>() {
                @Override
                public String getTitle() {
                    return getActivity().getString(getReserveLabelHeader());
                }

                @Override
                public List<PresencePerson> getSectionItems() {
                    return getReserve(getFiltered(getActivity()));
                }
            });

            sections.add(new RecyclerViewAdapterSection<PresencePerson>() {
                @Override
                public String getTitle() {
                    return getActivity().getString(getAbsentLabelHeader());
                }

                @Override
                public List<PresencePerson> getSectionItems() {
                    return getAbsent(getFiltered(getActivity()));
                }
            });

            sections.add(new RecyclerViewAdapterSection<PresencePerson>() {
                @Override
                public String getTitle() {
                    return getActivity().getString(R.string.presence_no_status_allcaps);
                }

                @Override
                public List<PresencePerson> getSectionItems() {
                    return getNoStatus(getFiltered(getActivity()));
                }
            });

            return sections;
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(final ViewGroup parent, final int viewType) {
            return createPresenceViewHolder(parent, viewType);
        }

        public PresencePersonViewHolder createPresenceViewHolder(final ViewGroup parent, final int viewType) {
            return new PresencePersonViewHolder(parent);
        }

        @Override
        public void onBindContentViewHolder(final RecyclerView.ViewHolder holder, final Object contentItem) {
            bindPresencePerson((PresencePersonViewHolder) holder, (PresencePerson) contentItem);
        }

        /**
         * The row is bound with the current scrolling and manager state, and the function label is
         * filled in afterwards from getFunction.
         */
        public void bindPresencePerson(final PresencePersonViewHolder holder, final PresencePerson person) {
            holder.fillWith(AbstractPresenceListFragment.this, person, scrolling, isManager(), new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Clicks from other view ids leave the status unchanged but still go on to the
                    // marking or saving below.
                    switch (v.getId()) {
                        case R.id.present:
                            person.setPresent();
                            break;
                        case R.id.reserve:
                            person.setReserve();
                            break;
                        case R.id.absent:
                            person.setAbsent();
                            break;
                    }

                    // Managers collect changes locally; others save immediately
                    if (isManager()) {
                        hasUnsavedChanges = true;
                        updateUI();
                    } else {
                        savePersonPresence(person);
                    }
                }
            });
            ((TextView) holder.itemView.findViewById(R.id.function)).setText(getFunction(person));
        }

    }

}
