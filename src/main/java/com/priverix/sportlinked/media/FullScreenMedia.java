/*
 * Full-screen pager over a match's media, with one FullScreenImageFragment per item. The intent
 * supplies the media list, the match and the page to start on. The action bar title shows the
 * current page as "n/total". From the menu the user can report the shown item as inappropriate:
 * sendComplaint posts the reason, and on success saveMedia swaps in the cached answer, refreshes
 * the pager and keeps a valid page, or closes the screen when none are left. When ads are enabled,
 * a banner of kind "foto" fills the ad container.
 */
package com.priverix.sportlinked.media;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatActivity;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.ImageAsync;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.Media;
import com.priverix.sportlinked.model.MediaItem;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.viewholder.AdViewHolder;

import de.keyboardsurfer.android.widget.crouton.HasTranslucentActionBar;
import de.keyboardsurfer.android.widget.crouton.Style;

public class FullScreenMedia extends AnalyticsAppCompatActivity implements HasTranslucentActionBar {

    /**
     * Replaced as a whole by saveMedia after a complaint; the adapter reads count and items from
     * this field, so the swap runs on the UI thread and is followed by notifyDataSetChanged.
     */
    private Media media;
    private Match match;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "media" extra is required: if it is absent the cast yields null and getMedia()
        // throws.
        media = ((Media.MediaSerializable) getIntent().getSerializableExtra("media")).getMedia();
        match = (Match) getIntent().getSerializableExtra("match");

        // Without a "focus" extra the pager opens on the first page.
        int focusPosition = getIntent().getIntExtra("focus", 0);

        setContentView(R.layout.activity_fullscreen_media);

        ((ViewPager) findViewById(R.id.pager)).setAdapter(new MediaPagerAdapter(getSupportFragmentManager()));
        ((ViewPager) findViewById(R.id.pager)).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Title is 1-based: position 2 with 5 items gives "3/5". While dragging, ViewPager
                // reports the leftmost visible page here.
                Util.setActionBarTitle(FullScreenMedia.this, R.string.place_holder, false,  position + 1 + "/" + media.size());
            }

            @Override
            public void onPageSelected(int position) {
                Util.setActionBarTitle(FullScreenMedia.this, R.string.place_holder, false,  position + 1 + "/" + media.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        ((ViewPager) findViewById(R.id.pager)).setCurrentItem(focusPosition);

        if (Util.isAdsEnabled()) {
            ViewGroup adwall = (ViewGroup) findViewById(R.id.ad);
            // The visibility check keeps a second banner from being added when the container is
            // already shown.
            if (adwall.getVisibility() != View.VISIBLE) {
                adwall.setVisibility(View.VISIBLE);
                adwall.removeAllViews();
                AdViewHolder vh = new AdViewHolder(adwall);
                vh.fillWith(this, new Ad("foto"), false);
                adwall.addView(vh.itemView);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Blocks input with a non-cancelable progress dialog, then reports the current page's item.
     * Every listener callback posts the dismissal to the UI thread, so the dialog closes on error,
     * condition errors and success alike.
     */
    private void sendComplaint(String reason) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.submitting));
        dialog.setCancelable(false);
        dialog.show();

        // Read at send time, so the complaint targets whichever page is showing when OK is tapped.
        int position = ((ViewPager) findViewById(R.id.pager)).getCurrentItem();

        ImageAsync.sendComplaint(FullScreenMedia.this, reason, match, media.get(position), new Async.WebserviceListener() {
            @Override
            public void onError(int message, Style style) {
                Util.showText(FullScreenMedia.this, message, style);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onConditionErrors(Message serviceFailure) {
                Report.conditionErrors(FullScreenMedia.this, serviceFailure);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onResult(Navajo answer) {
                // saveMedia posts its own UI update, which is queued before the dismissal below.
                saveMedia(answer);
                Util.showText(FullScreenMedia.this, R.string.complaint_is_sent, Style.CONFIRM);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * A null answer leaves the current list and pager untouched.
     */
    private void saveMedia(Navajo answer) {
        if (answer != null) {
            final Media savedMedia = (Media) Cache.save(Cache.CacheType.Media, answer, match, this);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    media = savedMedia;

                    ViewPager pager = (ViewPager) findViewById(R.id.pager);
                    int index;
                    // Keep the current page if it is still in range, otherwise step back one.
                    // Example: current 4 and new size 4 fails 4 > 4, then max(3,0)=3 < 4, so index
                    // 3. With current 0 and size 0, both checks fail and the activity finishes.
                    if (media.size() > pager.getCurrentItem()) {
                        index = pager.getCurrentItem();
                    } else if (media.size() > Math.max(pager.getCurrentItem() - 1, 0)) {
                        index = pager.getCurrentItem() - 1;
                    } else {
                        // -99 marks that no page remains to show.
                        index = -99;
                    }

                    if (index == -99) {
                        FullScreenMedia.this.finish();
                    } else {
                        ((ViewPager) findViewById(R.id.pager)).getAdapter().notifyDataSetChanged();
                        pager.setCurrentItem(index);
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.inappropriate:
                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_mark_as_inappropriate, null, false);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.mark_as_inappropriate)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String reason = ((EditText) dialogView.findViewById(R.id.text)).getText().toString();

                                // An empty reason only shows a hint; the dialog still closes on
                                // OK, so the user has to open the menu again.
                                if (Util.isEmpty(reason)) {
                                    Util.showText(FullScreenMedia.this, R.string.reason_mandatory, Style.INFO);
                                } else {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // Hides the keyboard raised by the reason field before the
                                    // progress dialog appears.
                                    imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

                                    sendComplaint(reason);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create()
                        .show();
                break;
        }

        // Every item, including the handled report entry, also goes to super.
        return super.onOptionsItemSelected(item);
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state, so
     * memory stays bounded for long galleries.
     */
    class MediaPagerAdapter extends FragmentStatePagerAdapter {

        public MediaPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            FullScreenImageFragment fragment = new FullScreenImageFragment();
            Bundle args = new Bundle();
            // The item's bundle is copied into a fresh Bundle before it is handed to the fragment.
            args.putAll(((MediaItem) media.get(position)).asBundle());
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return media.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager drop and recreate every page on notifyDataSetChanged,
            // so no page keeps showing an item from the old list.
            return POSITION_NONE;
        }
    }


    public Media getMedia(){
        return media;
    }
}
