/*
 * Dialog that pages through every member of the team supplied by its target fragment, one
 * PlayersPassFragment per member. When showDWFControls is set, a DWFPlayerPassDoneFragment page
 * follows the members. The target fragment must implement PlayerPassDialogParent, and the marking
 * flows also cast it to DWFTeamSetupFragment to set hasChanged. The OK and not-OK buttons store a
 * member's pass and identification state on its TeamMemberDWF. Each then installs a new pager
 * adapter so pages redraw, restores the position, refreshes the counters and usually advances a
 * page. Both cancel and dismiss make the parent update its UI first.
 */
package com.priverix.sportlinked.team;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.dwf.DWFPlayerPassDoneFragment;
import com.priverix.sportlinked.dwf.DWFTeamSetupFragment;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberDWF;
import com.priverix.sportlinked.util.Util;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class PlayersPassDialogFragment extends DialogFragment {

	/**
	 * Comes from the "showDWFControls" argument. It adds the final done page, shows the controls
	 * bar and enables the counters.
	 */
	private boolean showDWFControls;
	private View rootView;

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Captured as soon as arguments are set, so it is known before onCreateView. A null bundle
		// throws here.
		showDWFControls = args.getBoolean("showDWFControls");

	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// No title bar and a transparent window, so only the inflated layout's own background is
		// visible.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Resizes the window to wrap its content once the dialog has started.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.overlay_dwf_player, container, false);

		final ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
		pager.setAdapter(new PlayersPassPagerAdapter(getChildFragmentManager()));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Pages draw on selection: initUI runs on the selected page's fragment. The not-OK
            // button is shown on member pages and hidden on the done page.
            @Override
            public void onPageSelected(int position) {

                // Any exception from the page casts or initUI is swallowed. The stack trace is
                // printed only outside PRODUCTION.
                try {
                    if (((PlayersPassPagerAdapter) pager.getAdapter()).getItem(position) instanceof PlayersPassFragment) {
                        ((PlayersPassFragment) ((PlayersPassPagerAdapter) pager.getAdapter()).getItem(position)).initUI();
                        rootView.findViewById(R.id.playerspass_not_ok).setVisibility(View.VISIBLE);
                    }
                    else {
                        if (((PlayersPassPagerAdapter) pager.getAdapter()).getItem(position) instanceof DWFPlayerPassDoneFragment) {
                            ((DWFPlayerPassDoneFragment) ((PlayersPassPagerAdapter) pager.getAdapter()).getItem(position)).initUI();
                            rootView.findViewById(R.id.playerspass_not_ok).setVisibility(View.INVISIBLE);
                        }
                    }
                }
                catch (Exception e) {
                    if (Config.DTAP != Config.Dtap.PRODUCTION) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		rootView.findViewById(R.id.controls).setVisibility(showDWFControls ? View.VISIBLE : View.GONE);

		rootView.findViewById(R.id.playerspass_not_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // The pager index doubles as the team index of the member being judged.
                int position = pager.getCurrentItem();

                confirmNoPlayersPass(position, pager);
            }
			});

		rootView.findViewById(R.id.playerspass_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Team team = getTeam();
                final int position = pager.getCurrentItem();
                // The done page sits at index team.size(), so OK there closes the dialog. For
                // example, with 11 members, pages 0 to 10 are members and OK on page 11 dismisses.
                // Without DWF controls this index is never reached.
                if (position == team.size()) {
                    dismiss();
                }
                else {
                    ((TeamMemberDWF)team.get(position)).setHasPlayersPass(1);
                    ((DWFTeamSetupFragment)getTargetFragment()).hasChanged = true;
                    // A new adapter is installed rather than the old one notified. Its
                    // getItemPosition returns POSITION_NONE, so every page is rebuilt from the
                    // changed team. setCurrentItem then restores the page without animation before
                    // moving on.
                    pager.setAdapter(new PlayersPassPagerAdapter(getChildFragmentManager()));
                    pager.setCurrentItem(position, false);
                    refreshCounters();
                    moveToNextPage(pager);
                }
            }
        });



		// Shows the counts for the state the team already has when the dialog opens.
		refreshCounters();

		return rootView;
	}

	/**
	 * Three-way choice for a member marked as having no pass. No stores pass 0 without
	 * identification and then offers removal from the setup. Yes stores pass 0 with identification
	 * and advances. Cancel changes nothing and stays on the page.
	 */
	private void confirmNoPlayersPass(final int position, final ViewPager pager) {

        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_playerspass_message)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Team team = getTeam();

                        ((TeamMemberDWF)team.get(position)).setHasPlayersPass(0);
                        ((TeamMemberDWF)team.get(position)).setHasIdentification(false);
                        ((DWFTeamSetupFragment)getTargetFragment()).hasChanged = true;

                        pager.setAdapter(new PlayersPassPagerAdapter(getChildFragmentManager()));
                        pager.setCurrentItem(position, false);

                        refreshCounters();
                        confirmDeleteMember(position, pager);
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Team team = getTeam();

                        ((TeamMemberDWF)team.get(position)).setHasPlayersPass(0);
                        ((TeamMemberDWF)team.get(position)).setHasIdentification(true);
                        ((DWFTeamSetupFragment)getTargetFragment()).hasChanged = true;

                        pager.setAdapter(new PlayersPassPagerAdapter(getChildFragmentManager()));
                        pager.setCurrentItem(position, false);

                        refreshCounters();
                        moveToNextPage(pager);

                    }
                })
                .setNeutralButton(android.R.string.cancel, null)
                .create()
                .show();
    }

	/**
	 * Offers to drop the member from the team setup. Yes removes the member through the parent
	 * unless match events still refer to them, then rebuilds the pager at the same index. No only
	 * advances a page.
	 */
	private void confirmDeleteMember(final int position, final ViewPager pager) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.delete_from_team_setup)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TeamMember member = getTeam().get(position);
                        // Filters the match events from DWFManager.getMatchEvents(false) by this
                        // member; a non-empty result blocks removal.
                        final int matchMemberIds = DWFManager.getMatchEvents(false).filter(member).size();
                        if (matchMemberIds > 0) {
                            // The failure text is formatted with "1", the one member that was to
                            // be removed.
                            Util.showText(getActivity(), getString(R.string.failed_to_delete, String.valueOf(1)), Style.ALERT);
                        } else {
                            ((PlayerPassDialogParent)getTargetFragment()).removeTeamMember(member);
                            pager.setAdapter(new PlayersPassPagerAdapter(getChildFragmentManager()));
                            pager.setCurrentItem(position, false);
                            refreshCounters();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moveToNextPage(pager);
                    }
                })
                .create()
                .show();
    }

	/**
	 * Back or an outside touch cancels. Like dismiss below, it tells the parent to refresh before
	 * closing, so the parent's list reflects changes made here.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		((PlayerPassDialogParent) getTargetFragment()).updateUI();
		super.onCancel(dialog);
	}

	@Override
	public void dismiss() {
		((PlayerPassDialogParent) getTargetFragment()).updateUI();
		super.dismiss();
	}

	private void moveToNextPage (ViewPager pager) {
        // Animated advance by one page; the counters are refreshed again after the move.
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
	    refreshCounters();
    }

	/**
	 * Reads the team live from the target fragment on every call, so changes and removals made
	 * through the parent are seen at once.
	 */
	private Team getTeam() {
		return ((PlayerPassDialogParent) getTargetFragment()).getTeamForPlayerPass();
	}

	/**
	 * Sorts TeamMemberDWF members into three counts: pass 1, otherwise with identification,
	 * otherwise without. A pass value of -1 is left out of every count. For example, passes 1, 1,
	 * 0 with identification and -1 give 2, 1 and 0, so the identification row shows and the
	 * no-identification row and icon are hidden.
	 */
	private void refreshCounters() {

        Activity activity = getActivity();
        // Skipped once detached, since the label strings come from the activity.
        if (activity != null) {
            if (showDWFControls) {

                Team team = getTeam();
                int noIdentification = 0;
                int identification = 0;
                int playersPass = 0;
                for (TeamMember member : team) {
                    if (member instanceof TeamMemberDWF) {
                        TeamMemberDWF dwfMember = (TeamMemberDWF)member;
                        if (dwfMember.hasPlayersPass() != -1 ) {
                            if (dwfMember.hasPlayersPass() == 1) {
                                playersPass++;
                            }
                            else if (dwfMember.hasIdentification()) {
                                identification++;
                            }
                            else {
                                noIdentification++;
                            }
                        }
                    }
                }
                ((TextView)rootView.findViewById(R.id.approved)).setText(activity.getString(R.string.nr_playerspass, String.valueOf(playersPass)));
                ((TextView)rootView.findViewById(R.id.identification)).setText(activity.getString(R.string.nr_identification, String.valueOf(identification)));
                rootView.findViewById(R.id.identification).setVisibility(identification == 0 ? View.GONE : View.VISIBLE);
                rootView.findViewById(R.id.identification_icon).setVisibility(identification == 0 ? View.GONE : View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.not_approved)).setText(activity.getString(R.string.nr_no_identification, String.valueOf(noIdentification)));
                rootView.findViewById(R.id.not_approved).setVisibility(noIdentification == 0 ? View.GONE : View.VISIBLE);
                rootView.findViewById(R.id.not_approved_icon).setVisibility(noIdentification == 0 ? View.GONE : View.VISIBLE);
                // With no members there is no one to reject, so the not-OK button is hidden.
                if (team.size() == 0) {
                    rootView.findViewById(R.id.playerspass_not_ok).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

	/**
	 * Builds all page fragments once, in the constructor, from the team as it is then. Each
	 * PlayersPassFragment receives its index as "position", which is why the dialog makes a new
	 * adapter after every team change.
	 */
	class PlayersPassPagerAdapter extends FragmentStatePagerAdapter {

		private List<Fragment> fragments = new ArrayList<Fragment>();

		public PlayersPassPagerAdapter(FragmentManager fm) {
			super(fm);
			Team team = getTeam();

			for (int i = 0; i < team.size(); i++) {
				Fragment fragment = new PlayersPassFragment();
				Bundle args = new Bundle();
				args.putInt("position", i);
				fragment.setArguments(args);
				fragments.add(fragment);
			}
			if (showDWFControls) {
				Fragment fragment = new DWFPlayerPassDoneFragment();
				Bundle args = new Bundle();
				fragment.setArguments(args);
				fragments.add(fragment);
			}
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and recreate each page whenever the data set is
			// refreshed.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public int getCount() {
			// One page per member plus one for the done page when showDWFControls is set.
			int count = getTeam().size();
			if (showDWFControls) {
				count++;
			}
			return count;
		}
	}

	/**
	 * Public so child PlayersPassFragment pages can reach the team through getParentFragment().
	 */
	public Team getTeamForPlayerPass() {
        return ((PlayerPassDialogParent) getTargetFragment()).getTeamForPlayerPass();
    }
}
