/*
 * Renders one cell of a match's media grid, either as an add tile that starts an upload flow or as
 * a thumbnail that opens the full-screen viewer. fillWithAddButton and fillWith each set the
 * visibility of the same two image views, so a recycled holder is reset whichever one binds it.
 * Tapping the add tile may first show an upload warning, which can be turned off through the
 * "GLOBAL" preferences, and then calls showMediaChoice. That either launches the photo picker
 * directly or, in the isVoetbalnlApp build, offers photo or video; the video path resolves a
 * public match id over the web service before opening a browser page.
 */
package com.priverix.sportlinked.viewholder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.media.FullScreenMedia;
import com.priverix.sportlinked.model.HomeContent;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.Media;
import com.priverix.sportlinked.model.MediaItem;
import com.priverix.sportlinked.program.MatchAsync;
import com.priverix.sportlinked.util.ImagePicker;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

public class MediaViewHolder extends RecyclerView.ViewHolder {
    /**
     * Inflates list_item_media with the parent for layout params but does not attach it, since the
     * RecyclerView attaches the holder's view itself.
     */
    public MediaViewHolder(ViewGroup itemView) {
        super(LayoutInflater.from(itemView.getContext()).inflate(R.layout.list_item_media, itemView, false));
    }

    /**
     * Binds the cell as the upload tile; picker results return through the fragment because
     * startActivityForResult is called on it.
     */
    public void fillWithAddButton(final Fragment fragment, final Match match) {
        ((ImageView) itemView.findViewById(R.id.add)).setVisibility(View.VISIBLE);
        ((ImageView)itemView.findViewById(R.id.media)).setVisibility(View.GONE);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preferences are read on every tap, so a "don't show again" choice takes effect
                // on the next tap without rebinding.
                final SharedPreferences preferences = fragment.getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);

                // The warning is shown by default when the key has never been written.
                if (preferences.getBoolean("SHOW_UPLOAD_WARNING", true)) {
                    final View dialogView = fragment.getLayoutInflater(null).inflate(R.layout.dialog_upload_warning, null, false);
                    ((TextView) dialogView.findViewById(R.id.text)).setMovementMethod(LinkMovementMethod.getInstance());

                    new AlertDialog.Builder(fragment.getContext()).setTitle(R.string.upload_warning_title).setView(dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is written only when the box is ticked as OK is pressed;
                            // closing the dialog any other way neither saves it nor continues to
                            // the media choice.
                            if (((CheckBox) dialogView.findViewById(R.id.dontshowagain)).isChecked()) {
                                preferences.edit().putBoolean("SHOW_UPLOAD_WARNING", false).apply();
                            }

                            showMediaChoice(fragment, match);
                        }
                    }).create().show();
                } else {
                    showMediaChoice(fragment, match);
                }
            }
        });
    }

    /**
     * In the isVoetbalnlApp build shows a two-row chooser; otherwise goes straight to the photo
     * picker with the same request code.
     */
    private void showMediaChoice(final Fragment fragment, final Match match) {
        if (Util.isVoetbalnlApp()) {
            new AlertDialog.Builder(fragment.getContext())
                    .setTitle(R.string.choose_media)
                    .setAdapter(new BaseAdapter() {
                        @Override
                        public int getCount() {
                            // Fixed at two rows: index 0 is photo and index 1 is video, matching
                            // the branch in the click listener below.
                            return 2;
                        }

                        @Override
                        public Object getItem(int i) {
                            // The dialog list uses only getView and the clicked index, so items
                            // carry no data.
                            return null;
                        }

                        @Override
                        public long getItemId(int i) {
                            return 0;
                        }

                        @Override
                        public View getView(int i, View view, ViewGroup viewGroup) {
                            // Reuses the recycled row when one is passed in.
                            if (view == null) {
                                view = fragment.getLayoutInflater(null).inflate(R.layout.simple_list_item_single_choice, viewGroup, false);
                            }

                            ((TextView) view.findViewById(android.R.id.text1)).setText(i == 0? R.string.photo: R.string.video);

                            return view;
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Index 0 launches the image picker; any other index is handled as
                            // video.
                            if (i == 0) {
                                fragment.startActivityForResult(ImagePicker.getPickImageIntent(fragment.getContext()), ImagePicker.REQUEST_PICK_PHOTO);
                            } else {
                                // The non-cancelable progress dialog blocks input until one of the
                                // three web service callbacks dismisses it.
                                final ProgressDialog dialog = new ProgressDialog(fragment.getContext());
                                dialog.setCancelable(false);
                                dialog.setMessage(fragment.getString(R.string.loading));
                                dialog.show();

                                // Each callback posts back through runOnUiThread before touching
                                // the dialog or starting an activity.
                                MatchAsync.convertToPublicId(fragment.getContext(), match, new Async.WebserviceListener() {
                                    @Override
                                    public void onError(int resource, Style style) {
                                        // Exceptions while reaching the activity, such as a null
                                        // activity after the fragment has detached, are ignored.
                                        try {
                                            fragment.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.dismiss();
                                                }
                                            });
                                        } catch (Exception e) {
                                        }
                                    }

                                    @Override
                                    public void onConditionErrors(Message message) {
                                        try {
                                            fragment.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.dismiss();
                                                }
                                            });
                                        } catch (Exception e) {
                                        }
                                    }

                                    @Override
                                    public void onResult(final Navajo navajo) {
                                        try {
                                            fragment.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.dismiss();

                                                    // Builds the page address from the public user id
                                                    // held by HomeContent and the
                                                    // Converted/PublicMatchId property of the response,
                                                    // then opens it with ACTION_VIEW.
                                                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://media.sports.example/index.php?userid=" + HomeContent.getInstance(fragment.getActivity()).getPublicUserId() + "&matchid=" + navajo.getProperty("Converted/PublicMatchId").getValue())));
                                                }
                                            });
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }
                    }).create().show();
        } else {
            fragment.startActivityForResult(ImagePicker.getPickImageIntent(fragment.getContext()), ImagePicker.REQUEST_PICK_PHOTO);
        }
    }

    /**
     * Binds the cell as a thumbnail; hasAddButton tells whether the adapter placed an add tile at
     * position 0.
     */
    public void fillWith(final Fragment fragment, final Match match, final Media media, final MediaItem item, final boolean hasAddButton, boolean fullSizePortraitThumbnails) {
        ((ImageView) itemView.findViewById(R.id.add)).setVisibility(View.GONE);
        ((ImageView)itemView.findViewById(R.id.media)).setVisibility(View.VISIBLE);

        ((ImageView)itemView.findViewById(R.id.media)).setImageResource(android.R.drawable.progress_indeterminate_horizontal);

        item.fillThumbImageView(fragment.getActivity(), (ImageView)itemView.findViewById(R.id.media), fullSizePortraitThumbnails);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a fresh intent for FullScreenMedia carrying the match, the media
                // wrapped in MediaSerializable, and the index to focus.
                Intent intent = new Intent(fragment.getActivity(), FullScreenMedia.class);
                intent.putExtra("match", match);
                intent.putExtra("media", new Media.MediaSerializable(media));
                // The position is read at tap time rather than bind time, so it reflects items
                // inserted or removed since binding.
                int adapterPosition = getAdapterPosition();
                // With the add tile at position 0, the first thumbnail sits at adapter position 1
                // but is media index 0, so one is subtracted; position 3 focuses index 2.
                intent.putExtra("focus", hasAddButton ? adapterPosition - 1 : adapterPosition);
                fragment.startActivity(intent);
            }
        });
    }
}
