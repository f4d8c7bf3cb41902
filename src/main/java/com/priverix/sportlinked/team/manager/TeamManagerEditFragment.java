/*
 * Lets a team manager edit a team's lineup and save it to the server. The Team comes from the
 * fragment arguments and is shown in a sectioned RecyclerView. Tapping a row's image flips the
 * card and adds the member to selectedMembers; the first selection starts a contextual action mode
 * whose items act on that selection. Shirt numbers are edited inline and written to the member
 * when the editor action fires or focus is lost. Edits set hasChanges, which saveTeam clears and
 * onBackPressed checks before offering a save prompt; both save paths upload through
 * TeamManagerAsync and reload the team from the response's TeamPersons message.
 */
package com.priverix.sportlinked.team.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Function;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.dwf.DWFStyleFragment;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberTeamManager;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.person.PersonFragment;
import com.priverix.sportlinked.person.PersonPhotoPreviewFragment;
import com.priverix.sportlinked.team.PlayerPassDialogParent;
import com.priverix.sportlinked.team.PlayersPassDialogFragment;
import com.priverix.sportlinked.util.BackPressBeforeCloseHandler;
import com.priverix.sportlinked.util.ChangeReceiver;
import com.priverix.sportlinked.util.ImagePicker;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.FlipAnimation;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.RecyclerViewAdapterSection;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.TeamMemberTeamManagerViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides editing, it acts as the target of the players pass dialog, decides whether back
 * navigation may proceed, and takes change notifications through changed(); each interface method
 * below answers one of these roles.
 */
public class TeamManagerEditFragment extends AnalyticsAppCompatFragment implements DWFStyleFragment, UnionAware, PlayerPassDialogParent, BackPressBeforeCloseHandler, ChangeReceiver, DetailFragment {

	/**
	 * Parsed in setArguments and used by almost every method, so arguments must be set before the
	 * UI is built or getUnionId is called.
	 */
	private Team team;
	/**
	 * Set by each local edit and by opening the search screen; cleared only when saveTeam
	 * succeeds, so a failed save still triggers the prompt in onBackPressed.
	 */
	private boolean hasChanges = false;
    /**
     * The shirt number field that last gained focus. saveTeam replays its focus-lost listener so a
     * number still being typed reaches the member before upload.
     */
    private EditText focusedEditText;
    /**
     * Members whose card is flipped to its back side. The first addition starts the action mode,
     * removing the last one finishes it, and onDestroyActionMode clears the list; row binding
     * reads it to draw highlight and card side.
     */
    private List<TeamMemberTeamManager> selectedMembers = new ArrayList<>();
    /**
     * Selects which of the two row modes fillWith draws; the options menu shows only the item that
     * switches to the other mode.
     */
    private boolean playAuthorizationToggled = false;

	/**
	 * Without this flag onCreateOptionsMenu would not be called for this fragment.
	 */
	public TeamManagerEditFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public int getTitle() {
		return R.string.team_setup_summary;
	}

	@Override
	public String getUnionId() {
		return team.getUnionId();
	}

	@Override
	public void setArguments(Bundle bundle) {
		// Each new argument bundle replaces the team, so any unsaved edits on the previous object
		// are dropped.
		super.setArguments(bundle);
		team = Team.fromBundle(bundle);
	}

	@Override
	public int getRootLayout() {
		return R.layout.fragment_team_manager_edit;
	}

	/**
	 * Builds the list once the action bar exists; nested scrolling is turned off on the list.
	 */
	@Override
	public void initUIAfterActionBar() {
        ((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new TeamMemberAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
		((TextView) findViewById(R.id.team_name)).setText(team.getTeamName());
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
				saveTeam();
			}
		});
		// The activity may already be gone when the click arrives, so nothing happens in that
		// case.
		findViewById(R.id.playerspass_check).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Activity activity = getActivity();
				if (activity != null) {
					hideKeyboard(v, activity);
					showPlayersPass();
				}
			}
		});
		updateUI();
	}

	/**
	 * Clearing focus first fires the shirt number focus-lost listener, so the typed number is
	 * stored on the member before the keyboard closes and the dialog reads the team.
	 */
	private void hideKeyboard(View v, Activity activity) {
		View currentFocus = activity.getCurrentFocus();
		if (currentFocus != null) {
			currentFocus.clearFocus();
		}
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * An empty team gets an info message instead of the dialog. Otherwise rows are rebound and the
	 * dialog opens with showDWFControls set to false.
	 */
	private void showPlayersPass() {
		if (getActivity() == null) {
			return;
		}
		if (team.size() == 0) {
			Util.showText(getActivity(), R.string.empty_team_playerpass, Style.INFO);
			return;
		}
		updateUI();
        PlayersPassDialogFragment dialogFragment = new PlayersPassDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("showDWFControls", false);
        dialogFragment.setArguments(args);
        // The dialog calls back to this fragment through the target fragment, for example
        // getTeamForPlayerPass. A target must belong to the same fragment manager as the dialog.
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getSimpleName());
	}

	/**
	 * Left empty, so a removal requested by the players pass dialog does not change this screen's
	 * team.
	 */
	@Override
	public void removeTeamMember(TeamMember teamMember) {
	}

	@Override
	public Team getTeamForPlayerPass() {
		// For a KNVB team the dialog receives the team returned by getPlayers(); for other unions
		// it receives the whole team.
		return Util.isKNVB(team) ? team.getPlayers() : team;
	}

	/**
	 * Order matters: the progress dialog blocks input, then the focused field is committed, then
	 * the team is uploaded. On success the message is shown and hasChanges is cleared; the reload
	 * and refresh are posted to the UI thread. Both error paths only dismiss the dialog and
	 * report, leaving hasChanges true.
	 */
	private void saveTeam() {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(getString(R.string.saving));
		progressDialog.setCancelable(false);
		progressDialog.show();

        // Commit the shirt number that is still being edited
        if (focusedEditText != null) {
            // The listener was stored only inside that field's focus listener, so it is present.
            // Called from the save button's click on the UI thread, its runOnUiThread body runs at
            // once, so the member holds the new number before the upload starts.
            focusedEditText.getOnFocusChangeListener().onFocusChange(focusedEditText, false);
        }

        TeamManagerAsync.updateTeamForTeamManager(activity, team, new Async.WebserviceListener() {
			@Override
			public void onResult(Navajo result) {
				Util.showText(activity, R.string.published_success, Style.CONFIRM);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The team is replaced with the server's TeamPersons view before the list
						// is refreshed, on the UI thread that lays the list out.
						team.loadFromTeamManagerMessage(result.getMessage("TeamPersons"));
						updateUI();
                    }
                });
				progressDialog.dismiss();
				hasChanges = false;
			}
			
			@Override
			public void onError(int errorCode, Style style) {
				progressDialog.dismiss();
				Util.showText(activity, errorCode, style);
			}
			
			@Override
			public void onConditionErrors(Message errors) {
				progressDialog.dismiss();
				Report.conditionErrors(activity, errors);
			}
		});
	}
	
	/**
	 * Clearing first drops items added by the activity or earlier fragments, so only
	 * team_setup_menu remains.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.team_setup_menu, menu);

        MenuItem.OnMenuItemClickListener clickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Marked as changed before navigating, because members added on the search screen
                // belong to this team's unsaved state. The search receives the original arguments
                // plus the current team bundle, so it starts from the edited lineup.
                hasChanges = true;
                Bundle args = new Bundle(getArguments());
                args.putAll(team.asBundle());
                Fragment fragment = new TeamManagerSearchFragment();
                fragment.setArguments(args);
                openFragment(fragment);
                return true;
            }
        };

        menu.findItem(R.id.add_person).setOnMenuItemClickListener(clickListener);

        // When play authorization is enabled, exactly one toggle item is visible; when it is
        // disabled, neither is. Example: enabled and not toggled shows play_authorization; tapping
        // it sets the flag to true, shows shirt_number, hides itself and rebinds the rows in the
        // other mode.
        boolean isPlayAuthorizationEnabled = team.isPlayAuthorizationEnabled();
        menu.findItem(R.id.play_authorization).setVisible(isPlayAuthorizationEnabled && !playAuthorizationToggled);
        menu.findItem(R.id.shirt_number).setVisible(isPlayAuthorizationEnabled && playAuthorizationToggled);

        menu.findItem(R.id.play_authorization).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                item.setVisible(false);
                playAuthorizationToggled = !playAuthorizationToggled;
                menu.findItem(R.id.shirt_number).setVisible(true);
                updateUI();
                return true;
            }
        });

        menu.findItem(R.id.shirt_number).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                item.setVisible(false);
                playAuthorizationToggled = !playAuthorizationToggled;
                menu.findItem(R.id.play_authorization).setVisible(true);
                updateUI();
                return true;
            }
        });
    }

	/**
	 * Any exception while reaching the adapter is swallowed, so onResume, background callbacks and
	 * menu handlers can call this without checks.
	 */
	@Override
	public void updateUI() {
        try {
            ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
        }
        catch (Exception e) {}
	}

	/**
	 * Rebinds rows when the screen returns, for example from the search or person screens.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateUI();
	}

    /**
     * Function alternatives placed in the change_function submenu by the latest
     * onPrepareActionMode; onActionItemClicked matches clicked item ids against them. It is not
     * reset when the mode ends.
     */
    private List<Function> functions;

    /**
     * Started by flipCard on the first selection. It stores the mode in actionMode so flipCard,
     * the shirt number editor and onActivityResult can invalidate or finish it.
     */
    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.team_manager_cab, menu);
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Change the color of the close button
            final ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
            decorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The close button is looked up by its platform id first and by the app's own
                    // id as a fallback; its parent is then recoloured.
                    int titleId = getResources().getIdentifier("action_mode_close_button", "id", "android");
                    View title = decorView.findViewById(titleId);
                    if (title == null) {
                        title = decorView.findViewById(R.id.action_mode_close_button);
                    }
                    if (title != null) {
                        ((View) title.getParent()).setBackgroundColor(getResources().getColor(R.color.primary_dwf));
                    }
                }
            }, 10);

            // Person info and photo need exactly one selected member; person info is also hidden
            // in the Wedstrijdzaken app. The captain item is always hidden here.
            menu.findItem(R.id.person_info).setVisible(!Util.isWedstrijdzakenApp() && selectedMembers.size() == 1);
            menu.findItem(R.id.person_photo).setVisible(selectedMembers.size() == 1);

            menu.findItem(R.id.captain).setVisible(false);

            // Example: one injured player plus one staff member gives isOnlyPlayers false,
            // isOnlyStaff false and includesInjured true. That shows the injured menu and hides
            // both substitute and change function. An empty selection leaves both flags true, and
            // staff alternatives are offered because isOnlyStaff is tested first.
            boolean isOnlyPlayers = true;
            boolean isOnlyStaff = true;
            boolean includesInjured = false;
            for (TeamMember member : selectedMembers) {
                if (member.isStaff()) {
                    isOnlyPlayers = false;
                }
                else {
                    isOnlyStaff = false;
                }
                if (member.isInjured()) {
                    includesInjured = true;
                }
            }

            menu.findItem(R.id.injured_menu).setVisible(!isOnlyStaff);
            menu.findItem(R.id.substitute).setVisible(isOnlyPlayers && !includesInjured);
            menu.findItem(R.id.change_function).setVisible(isOnlyStaff || isOnlyPlayers);

            if (isOnlyStaff || isOnlyPlayers) {
                SubMenu subMenu = menu.findItem(R.id.change_function).getSubMenu();
                subMenu.clear();
                functions = isOnlyStaff ? Function.alternativesForNonPlayerDefault(team.getUnionId()) : Function.alternativesForPlayerDefault(team.getUnionId());
                for (Function function : functions) {
                    // Each function becomes a submenu item whose id is its text resource id, so
                    // the click handler can map the item back to the function.
                    subMenu.add(0, function.getTextId(team.getUnionId()), 0, getActivity().getString(function.getTextId(team.getUnionId())));
                }
            }

            Util.setActionModeTitle(getActivity(), mode, selectedMembers.size());

            return true;
        }

        // Cases that break fall through to the function loop and then finish the mode.
        // person_photo returns early so the selection survives until onActivityResult reads its
        // first member. injured_menu and change_function return early so their submenus can open.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.person_info:
                    // Private members get a message instead of their person screen; the mode still
                    // finishes after the switch.
                    if (selectedMembers.get(0).isPrivate()) {
                        Util.showText(getActivity(), R.string.not_allowed_privacy, Style.INFO);
                        updateUI();
                    }
                    else {
                        Bundle args = new Bundle(getArguments());
                        args.putAll(team.asBundle());
                        args.putAll(selectedMembers.get(0).asBundle());
                        Fragment fragment = new PersonFragment();
                        fragment.setArguments(args);
                        openFragment(fragment);
                    }
                    break;
                case R.id.person_photo:
                    startActivityForResult(ImagePicker.getPickImageIntent(getContext()), ImagePicker.REQUEST_PICK_PHOTO);
                    return true;
                case R.id.substitute:
                    hasChanges = true;
                    for (TeamMemberTeamManager member : selectedMembers) {
                        member.substitute();
                    }
                    updateUI();
                    break;
                case R.id.injured_menu:
                    return true;
                case R.id.injured:
                    hasChanges = true;
                    for (TeamMemberTeamManager member : selectedMembers) {
                        member.setInjured(true);
                    }
                    updateUI();
                    break;
                case R.id.not_injured:
                    hasChanges = true;
                    for (TeamMemberTeamManager member : selectedMembers) {
                        member.setInjured(false);
                    }
                    updateUI();
                    break;
                case R.id.change_function:
                    return true;
                case R.id.delete:
                    // Only staff members are removed. Each selected player shows the not-allowed
                    // message once, is skipped, and does not set hasChanges.
                    for (TeamMember member : selectedMembers) {
                        if (!member.isStaff()) {
                            Util.showText(getActivity(), R.string.not_allowed_for_teammanager, Style.INFO);
                            continue;
                        }
                        hasChanges = true;
                        team.remove(member);
                    }
                    updateUI();
                    break;
                default:
                    break;
            }
            // Items of the change function submenu use the text id of their function as item id
            if (functions != null) {
                for (Function function : functions) {
                    if (item.getItemId() == function.getTextId(team.getUnionId())) {
                        for (TeamMember member : selectedMembers) {
                            hasChanges = true;
                            member.setFunction(function);
                            member.setRole(function.getRole());
                        }
                        updateUI();
                        break;
                    }
                }
            }
            // Finishing calls onDestroyActionMode, which clears the selection and rebinds, so
            // every flipped card is drawn front side up again.
            mode.finish();
            return true;
        }

        // The only place the selection is emptied when the mode ends, whether by an action, the
        // close button, or flipCard removing the last member.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            selectedMembers.clear();
            updateUI();
        }
    };

    /**
     * Four sections in fixed order: base players, substitutes, injured, staff. Each section reads
     * its list from team whenever it is asked, so it reflects the latest edits and reloads.
     */
    class TeamMemberAdapter extends AdvancedRecyclerViewAdapter {

        TeamMemberAdapter() {
            super(true, false);
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.list_item_header_dwf;
        }

        @Override
        public List<RecyclerViewAdapterSection<TeamMember>> getSections() {
            List<RecyclerViewAdapterSection<TeamMember>> sections = new ArrayList<>();
            sections.add(new RecyclerViewAdapterSection<TeamMember>() {
                @Override
                public String getTitle() {
                    // The base players header uses the KNBSB wording when the current match
                    // belongs to that union.
                    return getActivity().getString(Util.isKNBSB(DWFManager.getMatch()) ? R.string.base_players_knbsb_allcaps : R.string.base_players_allcaps);
                }

                @Override
                public List<TeamMember> getSectionItems() {
                    return team.getBasePlayers();
                }
            });
            sections.add(new RecyclerViewAdapterSection<TeamMember>() {
                @Override
                public String getTitle() {
                    return getActivity().getString(R.string.substitutes_allcaps);
                }

                @Override
                public List<TeamMember> getSectionItems() {
                    return team.getSubs();
                }
            });
            sections.add(new RecyclerViewAdapterSection<TeamMember>() {
                @Override
                public String getTitle() {
                    return getActivity().getString(R.string.injured_allcaps);
                }

                @Override
                public List<TeamMember> getSectionItems() {
                    return team.getInjured();
                }
            });
            sections.add(new RecyclerViewAdapterSection<TeamMember>() {
                @Override
                public String getTitle() {
                    return getActivity().getString(R.string.staff_allcaps);
                }

                @Override
                public List<TeamMember> getSectionItems() {
                    return team.getStaff();
                }
            });
            return sections;
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, Object item) {
            bindTeamMember((TeamMemberTeamManagerViewHolder) holder, (TeamMember) item);
        }

        /**
         * Every item is cast to TeamMemberTeamManager, so the team's lists must hold only that
         * type. Tapping the image flips the card and toggles the selection.
         */
        public void bindTeamMember(final TeamMemberTeamManagerViewHolder teamMemberHolder, final TeamMember teamMember) {
            final TeamMemberTeamManager member = (TeamMemberTeamManager) teamMember;

            teamMemberHolder.fillWith(TeamManagerEditFragment.this, team, member, playAuthorizationToggled, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flipCard(teamMemberHolder.itemView, member, teamMemberHolder.itemView.findViewById(R.id.image), teamMemberHolder.itemView.findViewById(R.id.back));
                }
            });

            // Selected rows are drawn highlighted with the image hidden and the back shown.
            // flipCard relies on this, since a GONE image is how it detects a selected card.
            teamMemberHolder.itemView.findViewById(R.id.row).setBackgroundColor(getResources().getColor(selectedMembers.contains(member) ? R.color.list_item_edit_selected_dwf : R.color.transparent));
            teamMemberHolder.itemView.findViewById(R.id.image).setVisibility(selectedMembers.contains(member) ? View.GONE : View.VISIBLE);
            teamMemberHolder.itemView.findViewById(R.id.back).setVisibility(selectedMembers.contains(member) ? View.VISIBLE : View.GONE);

            // Rows without a shirt number field skip all editor wiring.
            final EditText text = (EditText) teamMemberHolder.itemView.findViewById(R.id.shirt_number_edit);
            if (text != null) {
                // Rows are recycled, so the watcher from the previous bind is kept in a tag and
                // removed; otherwise watchers would pile up and act for members no longer shown.
                Object oldWatcher = text.getTag(R.id.shirt_number_edit);
                if (oldWatcher instanceof TextWatcher) {
                    text.removeTextChangedListener((TextWatcher) oldWatcher);
                }
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only applies to an emptied field in a KNZB match: the hint turns white
                        // for a keeper and secondary colour for others.
                        if (s.toString().length() > 0 || !Util.isKNZB(DWFManager.getMatch())) {
                            return;
                        }
                        int textColor = getActivity().getResources().getColor(member.getFunction() == Function.KEEPER ? R.color.white : R.color.text_secondary);
                        text.setHintTextColor(textColor);
                    }
                };
                text.addTextChangedListener(watcher);
                text.setTag(R.id.shirt_number_edit, watcher);
                text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        // Text that does not parse, including an empty field, becomes -1. In a
                        // KNZB match a number above 15 is rejected: for example "16" shows the
                        // alert and restores the member's number, or an empty field if that number
                        // is negative. hasChanges is set even when the input is rejected.
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                            int shirtNumber = -1;
                            try {
                                shirtNumber = Integer.parseInt(((EditText) view).getText().toString());
                            }
                            catch (Exception e) {}
                            hasChanges = true;
                            if (Util.isKNZB(DWFManager.getMatch()) && shirtNumber > 15) {
                                Util.showText(getActivity(), R.string.knzb_no_cap_number_above_15, Style.ALERT);
                                text.setText(member.getShirtNumber() >= 0 ? String.valueOf(member.getShirtNumber()) : "");
                            }
                            else {
                                member.setShirtNumber(shirtNumber);
                            }
                            // Done also clears focus (running the focus-lost commit again), ends
                            // any action mode and hides the keyboard.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                view.clearFocus();
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                            updateUI();
                        }
                        // Returning false leaves the default handling in place, so Next and
                        // Previous still move focus between fields.
                        return false;
                    }
                });
                text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(final View view, final boolean hasFocus) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Commits with the same parse and KNZB limit as the editor action,
                                // but flags a change only when the number differs. Example: a
                                // stored 7 with text "7" leaves hasChanges alone, while clearing
                                // the field gives -1 and sets it. Once true, it stays true.
                                if (!hasFocus) {
                                    int shirtNumber = -1;
                                    try {
                                        shirtNumber = Integer.parseInt(((EditText) view).getText().toString());
                                    }
                                    catch (Exception ignored) {}
                                    int origNumber = member.getShirtNumber();
                                    if (Util.isKNZB(DWFManager.getMatch()) && shirtNumber > 15) {
                                        Util.showText(getActivity(), R.string.knzb_no_cap_number_above_15, Style.ALERT);
                                        text.setText(member.getShirtNumber() >= 0 ? String.valueOf(member.getShirtNumber()) : "");
                                    }
                                    else {
                                        member.setShirtNumber(shirtNumber);
                                    }
                                    if (!hasChanges) {
                                        hasChanges = shirtNumber != origNumber;
                                    }
                                    updateUI();
                                }
                                else {
                                    // Gaining focus records this field for saveTeam.
                                    focusedEditText = text;
                                }
                            }
                        });
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int type) {
            return createTeamMemberViewHolder(parent, type);
        }

        /**
         * Every content row uses the same holder type, whatever the view type.
         */
        public TeamMemberTeamManagerViewHolder createTeamMemberViewHolder(ViewGroup parent, int type) {
            return new TeamMemberTeamManagerViewHolder(parent);
        }
    }

	/**
	 * Animates the parent of the image between front and back. A card whose front is already GONE
	 * is selected, so the flip runs in reverse and deselects it.
	 */
	protected void flipCard(final View itemView, final TeamMemberTeamManager member, View visibleSide, final View hiddenSide) {
		final ViewGroup container = (ViewGroup) visibleSide.getParent();
		
		final FlipAnimation flipAnim = new FlipAnimation(visibleSide, hiddenSide);
			
		final boolean reverse = (visibleSide.getVisibility() == View.GONE ? true : false);
		if (reverse) {
			flipAnim.reverse();
        }

		flipAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
                // On the end of the animation the selection changes. Example: the first selection
                // starts the action mode, a later one invalidates it so menu items and title
                // update, and removing the last one finishes it. The row colour is set directly
                // because the row is not rebound.
                if (reverse) {
                    selectedMembers.remove(member);
                    if (selectedMembers.size() == 0 && actionMode != null) {
                        actionMode.finish();
                    }
                }
                else {
                    selectedMembers.add(member);
                    if (selectedMembers.size() == 1) {
                        ((AppCompatActivity) TeamManagerEditFragment.this.getActivity()).startSupportActionMode(actionModeCallback);
                    }
                }

                if (actionMode != null && selectedMembers.size() != 0) {
                    actionMode.invalidate();
                }
                itemView.findViewById(R.id.row).setBackgroundColor(getResources().getColor(selectedMembers.contains(member) ? R.color.list_item_edit_selected_dwf : R.color.transparent));
			}
		});
		container.startAnimation(flipAnim);
	}

    @Override
    public boolean onBackPressed(final Activity activity) {
        // Without unsaved changes, returns true at once. Otherwise it shows a save prompt and
        // returns false; cancel keeps the edits, a successful save leaves the screen.
        if (!hasChanges) {
            return true;
        }

        // The prompt is the only way to save here. Cancel dismisses it and keeps the edits on
        // screen.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.save_changes_teammanager_title)
            .setMessage(R.string.save_changes_teammanager_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(activity.getString(R.string.saving));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    TeamManagerAsync.updateTeamForTeamManager(activity, team, new Async.WebserviceListener() {
                        @Override
                        public void onResult(Navajo result) {
                            // On success the team is reloaded and then, on the UI thread, the rows
                            // refresh, the progress dialog closes and navigation is forced back.
                            // This casts the activity, so it must be a NavigationActivity. Errors
                            // keep the user on this screen.
                            team.loadFromTeamManagerMessage(result.getMessage("TeamPersons"));
                            Util.showText(activity, R.string.published_success, Style.CONFIRM);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateUI();
                                    progressDialog.dismiss();
                                    ((NavigationActivity) activity).forceOnBackPressed();
                                }
                            });
                        }

                        @Override
                        public void onError(int errorCode, Style style) {
                            progressDialog.dismiss();
                            Util.showText(activity, errorCode, style);
                        }

                        @Override
                        public void onConditionErrors(Message errors) {
                            progressDialog.dismiss();
                            Report.conditionErrors(activity, errors);
                        }
                    });
                }
            }).show();

        return false;
    }

    /**
     * Only the photo request is handled, and a cancelled pick is ignored. The picked image is
     * cropped to a centred 400 by 400 thumbnail. The selection still holds the member because
     * person_photo left the mode open; the preview gets that member's bundle, and then the mode is
     * finished.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ImagePicker.REQUEST_PICK_PHOTO:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Bitmap bitmap = ImagePicker.getImageFromResult(getContext(), resultCode, data);
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 400, 400);
                Fragment fragment = new PersonPhotoPreviewFragment();
                Bundle args = new Bundle();
                args.putParcelable("bitmap", bitmap);
                args.putAll(selectedMembers.get(0).asBundle());
                fragment.setArguments(args);
                actionMode.finish();
                openFragment(fragment);
                break;
            default:
                break;
        }
    }

    /**
     * Called by views that edit members directly, so those edits also trigger the save prompt on
     * back.
     */
    @Override
    public void changed() {
        hasChanges = true;
    }
}
