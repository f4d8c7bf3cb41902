/*
 * Shows and edits the current user's personal data. refreshImpl fetches it through PersonAsync
 * into the shared personalData object, updateUI copies that object into the form, readFields
 * copies typed edits back, and save sends the object to the server. initUIAfterRefresh wires the
 * click, focus and spinner listeners, including the four privacy-level cards, the zipcode address
 * lookup and the photo flow. The photo flow runs from the image picker, through onActivityResult,
 * to PersonPhotoPreviewFragment, and back through a local broadcast. Most listeners read or change
 * personalData, so they act on whatever the last load and the last edits left there.
 */
package com.priverix.sportlinked.person;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatSpinner;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.Selection;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.PersonalData;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.ImagePicker;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.fragments.RefreshFragment;
import com.priverix.sportlinked.util.ui.NavajoSelectionAdapter;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Calendar;

/**
 * Supplies its title and root layout to the base fragment through getTitle and getRootLayout. All
 * data work happens in the refresh, render and save methods below.
 */
public class PersonalDataFragment extends RefreshFragment implements DetailFragment {
    
    /**
     * Null until the first successful load in refreshImpl. After that the same instance is
     * reloaded on later refreshes. The save button stays disabled while this is null (see
     * initUIAfterRefresh and updateUI), so save only runs after a load.
     */
    private PersonalData personalData;
    
    /**
     * Registered in initUIAfterRefresh for the "com.priverix.uploadedPhoto" action and
     * unregistered in onDestroyView. On each broadcast it reloads the profile photo and, for
     * non-guests, the thumbnails on the open and normal privacy cards.
     */
    private BroadcastReceiver photoUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Only a Person user has fillImageView, so other user types leave the images
            // untouched.
            if (getUser() instanceof Person) {
                //update the profile image
                ((Person) getUser()).fillImageView(getActivity(), (ImageView) findViewById(R.id.person_photo), false, true);
                // Guests have the privacy panel hidden by updateUI, so their card thumbnails are
                // not redrawn.
                if (!personalData.isGuestAccount()) {
                    ((Person) getUser()).fillImageView(getActivity(), (ImageView) findViewById(R.id.privacy_level_open_container).findViewById(R.id.image), false, true);
                    ((Person) getUser()).fillImageView(getActivity(), (ImageView) findViewById(R.id.privacy_level_normal_container).findViewById(R.id.image), false, true);
                }
            }

        }
    };
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
            // This is the only request code handled here; any other result goes only to the
            // superclass.
            case ImagePicker.REQUEST_PICK_PHOTO: 
                if (resultCode == Activity.RESULT_OK) {
                    // Scales and centre-crops the picked image to a 400 by 400 bitmap before it is
                    // passed on in the Bundle. A cancelled pick fails the RESULT_OK check and
                    // opens nothing.
                    Bitmap foto = ThumbnailUtils.extractThumbnail(ImagePicker.getImageFromResult(getContext(), resultCode, data), 400, 400);
                    
                    Fragment fragment = new PersonPhotoPreviewFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("bitmap", foto);
                    // The preview fragment gets the bitmap under the key "bitmap" together with
                    // the user's own bundle entries, so it knows whose photo it shows.
                    args.putAll(getUser().asBundle());
                    fragment.setArguments(args);
                    openFragment(fragment);
                }
                break;
        }
    }
    
    /**
     * Wires every listener on the form. Most handlers dereference personalData, so they rely on a
     * load having filled it before the user can act.
     */
    @Override
    public void initUIAfterRefresh() {
        // Tapping the photo warning opens the federation terms page in a browser through
        // ACTION_VIEW.
        View photoInfo = findViewById(R.id.photo_warning);
        photoInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://purl.example/terms/federation")));
            }
        });
        // A tap on the photo takes one of three paths, depending on the photo settings in
        // personalData.
        findViewById(R.id.person_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No photo settings means no upload right at all, so the union-members-only alert
                // is shown.
                if (personalData.getPersonPhotoSettings() == null)
                {
                    Util.showText(getActivity(), R.string.upload_only_available_union_members, Style.ALERT);
                }
                else if (personalData.getPersonPhotoSettings().isChangeAllowed())
                {
                    // The picker result comes back in onActivityResult under REQUEST_PICK_PHOTO.
                    startActivityForResult(ImagePicker.getPickImageIntent(getContext()), ImagePicker.REQUEST_PICK_PHOTO);
                }
                else
                {
                    // Outside the allowed window, the alert shows the begin and end of the upload
                    // period, both formatted with DateUtil.getFormattedBirthDay.
                    Util.showText(getActivity(), getString(R.string.upload_only_available_in_period, DateUtil.getFormattedBirthDay(personalData.getPersonPhotoSettings().getBegin()), DateUtil.getFormattedBirthDay(personalData.getPersonPhotoSettings().getEnd())), Style.ALERT);
                }
                
            }
        });
        if (getUser() instanceof Person) {
            // Unregistering first keeps the receiver from being registered twice when this method
            // runs again after another refresh. LocalBroadcastManager ignores the unregister if
            // the receiver is not yet registered.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(photoUploadReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(photoUploadReceiver,
                    new IntentFilter("com.priverix.uploadedPhoto"));
            ((Person) getUser()).fillImageView(getActivity(),(ImageView) findViewById(R.id.person_photo), false, true);
        }
        
        // The opt-in section is shown only when Util.isVoetbalnlApp() is true.
        findViewById(R.id.opt_in).setVisibility(Util.isVoetbalnlApp() ? View.VISIBLE : View.GONE);
        
        findViewById(R.id.privacy_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the privacy page by app flavour. The first two flavours share the terms
                // page; every other flavour gets the support article.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((Util.isVoetbalnlApp() ? "https://purl.example/terms/federation" : (Util.isWedstrijdzakenApp() ? "https://purl.example/terms/federation" : "https://support.example/support/solutions/articles/9000063096")))));
            }
        });
        
        // Disabled until personalData exists. updateUI sets this again after each load.
        findViewById(R.id.save).setEnabled(personalData != null);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No listener is passed, so the only feedback is the progress dialog and the toast
                // inside save.
                save(null);
            }
        });
        
        // The open and normal cards show the user's real photo. The private card always gets the
        // neutral placeholder, and updateUI sets the limited card's placeholder from the selected
        // gender.
        if (getUser() instanceof Person) {
            ((Person) getUser()).fillImageView(getActivity(), (ImageView) findViewById(R.id.privacy_level_open_container).findViewById(R.id.image), false, true);
            ((Person) getUser()).fillImageView(getActivity(), (ImageView) findViewById(R.id.privacy_level_normal_container).findViewById(R.id.image), false, true);
        }
        
        ((ImageView) findViewById(R.id.privacy_level_private_container).findViewById(R.id.image)).setImageResource(R.drawable.default_player_neutral_disabled);
        
        // The OPEN level cannot be chosen in either of the two named flavours, because its card is
        // hidden there.
        findViewById(R.id.privacy_level_open_container).setVisibility(Util.isWedstrijdzakenApp() || Util.isVoetbalnlApp() ? View.GONE : View.VISIBLE);
        
        // Each card sets its level and marks it as chosen by the owner, which lets save pass its
        // mandatory-privacy check. readFields runs before updateUI so the redraw keeps what was
        // typed.
        findViewById(R.id.privacy_level_open_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                personalData.setPrivacyLevel("OPEN");
                personalData.setPrivacyLevelOwnerSet(true);
                readFields();
                updateUI();
            }
        });
        
        // Same sequence as the OPEN card, with the NORMAL level.
        findViewById(R.id.privacy_level_normal_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                personalData.setPrivacyLevel("NORMAL");
                personalData.setPrivacyLevelOwnerSet(true);
                readFields();
                updateUI();
            }
        });
        
        // Same sequence, with the LIMITED level, whose card uses a gender placeholder instead of a
        // photo.
        findViewById(R.id.privacy_level_limited_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                personalData.setPrivacyLevel("LIMITED");
                personalData.setPrivacyLevelOwnerSet(true);
                readFields();
                updateUI();
            }
        });
        
        // Same sequence, with the PRIVATE level, whose card shows an empty first name and the
        // anonymous label.
        findViewById(R.id.privacy_level_private_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                personalData.setPrivacyLevel("PRIVATE");
                personalData.setPrivacyLevelOwnerSet(true);
                readFields();
                updateUI();
            }
        });
    
        // When focus leaves a non-empty first name and the infix is empty, the initials become its
        // first letter plus a dot. For example, "Anna" gives "A.". Any existing initials are
        // overwritten. The non-empty check keeps substring(0, 1) in range.
        findViewById(R.id.first_name).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !Util.isEmpty(((EditText) findViewById(R.id.first_name)).getText().toString()) && Util.isEmpty(((EditText) findViewById(R.id.infix)).getText().toString())) {
                    ((EditText) findViewById(R.id.initials)).setText(((EditText) findViewById(R.id.first_name)).getText().toString().substring(0, 1) + ".");
                }
            }
        });
        
        // Looks up the address only when leaving a non-empty zipcode while both street and city
        // are still empty, so an address already filled in is never overwritten.
        findViewById(R.id.zipcode).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !Util.isEmpty(((EditText) findViewById(R.id.zipcode)).getText().toString()) && Util.isEmpty(((EditText) findViewById(R.id.street_name)).getText().toString()) && Util.isEmpty(((EditText) findViewById(R.id.city)).getText().toString())) {
                    final Activity activity = getActivity();
                    // The dialog cannot be cancelled, so it blocks the form until one of the three
                    // callbacks dismisses it.
                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.show();
                    
                    // The lookup is keyed by the value of the country currently selected in
                    // personalData, which the country spinner keeps up to date, plus the typed
                    // zipcode.
                    PersonAsync.addressFromZipCode(activity, personalData.getCountry().getSelected().getValue(), ((EditText) findViewById(R.id.zipcode)).getText().toString(), new Async.WebserviceListener() {
                        @Override
                        public void onError(int errorMessage, Style style) {
                            // Callbacks may arrive off the main thread, so the dismissal is posted
                            // to the UI thread. On an error no message is shown and street and
                            // city stay empty.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                            
                        }
                        
                        @Override
                        public void onConditionErrors(Message messages) {
                            // Condition errors are handled the same way: the dialog is dismissed
                            // and the fields are left as they were.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                            
                        }
                        
                        @Override
                        public void onResult(final Navajo n) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the "Result/StreetName" and "Result/City" properties.
                                    // A missing property throws and is caught here; the stack
                                    // trace prints only outside the PRODUCTION stage, and the
                                    // dialog below is still dismissed.
                                    try {
                                        ((EditText) findViewById(R.id.street_name)).setText(n.getProperty("Result/StreetName").getValue());
                                        ((EditText) findViewById(R.id.city)).setText(n.getProperty("Result/City").getValue());
                                    }
                                    catch (Exception e) {
                                        if (Config.DTAP != Config.Dtap.PRODUCTION) {
                                            e.printStackTrace();
                                        }
                                    }
                                    progressDialog.dismiss();
                                }
                            });
                        }
    
                    });
                }
            }
        });
    
        ((AppCompatSpinner) findViewById(R.id.gender_spinner)).setAdapter(new BaseAdapter() {
            // Items are the gender_keys entries and labels come from gender_values at the same
            // index, so both arrays must have the same length and order.
            @Override
            public int getCount() {
                return getResources().getStringArray(R.array.gender_keys).length;
            }
        
            @Override
            public Object getItem(int position) {
                // Returning the key means getSelectedItem in readFields stores the key, not the
                // shown label.
                return getResources().getStringArray(R.array.gender_keys)[position];
            }
        
            @Override
            public long getItemId(int position) {
                return 0;
            }
        
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused and only its text is replaced.
                if (convertView == null) {
                    convertView = getLayoutInflater(null).inflate(R.layout.simple_spinner_item_normal, parent, false);
                }
            
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(getResources().getStringArray(R.array.gender_values)[position]);
            
                return convertView;
            }
        
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The drop-down list uses the platform one-line layout, while the closed spinner
                // uses the app's own item layout.
                if (convertView == null) {
                    convertView = getLayoutInflater(null).inflate(android.R.layout.simple_list_item_1, parent, false);
                }
            
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(getResources().getStringArray(R.array.gender_values)[position]);
            
                return convertView;
            }
        });
    
        ((AppCompatSpinner) findViewById(R.id.gender_spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Redraws the form so the limited card's placeholder follows the new gender position.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateUI();
            }
        
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            
            }
        });

        // Shared by the day, month and year fields. For guests, leaving any of them recomputes the
        // age from the fields, which shows or hides the partner-mail checkbox.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (personalData != null && personalData.isGuestAccount())
                {
                    updateSoccerPartnerMailVisibility();
                }
            }
        };
        findViewById(R.id.day).setOnFocusChangeListener(focusChangeListener);
        findViewById(R.id.month).setOnFocusChangeListener(focusChangeListener);
        findViewById(R.id.year).setOnFocusChangeListener(focusChangeListener);
    }
    
    /**
     * Every callback checks getActivity() so a detached fragment does nothing. doneRefreshing is
     * called on every path that is still attached. Errors are shown from the callback thread,
     * while a result is applied on the UI thread.
     */
    @Override
    public void refreshImpl(final boolean force, final Activity activity) {
    
        PersonAsync.getPersonalDataForUser(activity, getUser(), new Async.WebserviceListener() {
            @Override
            public void onError(int errorMessage, Style errorHeader) {
                if (getActivity() != null) {
                    Util.showText(activity, errorMessage, errorHeader);
                    doneRefreshing();
                }
            }
            @Override
            public void onConditionErrors(Message messages) {
                if (getActivity() != null) {
                    Report.conditionErrors(activity, messages);
                    doneRefreshing();
                }
            }

            @Override
            public void onResult(final Navajo n) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
    
                        if (getActivity() != null) {
                            // Created only once. Later refreshes load into the same instance.
                            if(personalData == null){
                                personalData = new PersonalData();
                            }
                            personalData.loadFromNavajo(n, getUser(), activity, false);
                            // Renders before doneRefreshing, so the form is filled by the time the
                            // refresh is reported finished.
                            updateUI();
                            doneRefreshing();
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Takes what is typed into personalData. A privacy card's redraw refills every field from
     * personalData, so the cards call this first and keep the edits.
     */
    private void readFields() {
        personalData.setFirstName(((TextView) findViewById(R.id.first_name)).getText().toString());
        personalData.setLastName(((TextView) findViewById(R.id.last_name)).getText().toString());
        personalData.setInitials(((TextView) findViewById(R.id.initials)).getText().toString());
        personalData.setInfix(((TextView) findViewById(R.id.infix)).getText().toString());
        // The three date fields are handed over as separate strings; PersonalData combines them
        // into its own birth-date format.
        personalData.setBirthDate(((TextView) findViewById(R.id.day)).getText().toString(), ((TextView) findViewById(R.id.month)).getText().toString(), ((TextView) findViewById(R.id.year)).getText().toString());
        personalData.setCity(((TextView) findViewById(R.id.city)).getText().toString());
        personalData.setEmail(((TextView) findViewById(R.id.email)).getText().toString());
        // Stores the gender key, because the spinner adapter's getItem returns keys.
        personalData.setGender(((AppCompatSpinner) findViewById(R.id.gender_spinner)).getSelectedItem().toString());
        personalData.setMobile(((TextView) findViewById(R.id.mobile)).getText().toString());
        personalData.setPhone(((TextView) findViewById(R.id.phone)).getText().toString());
        personalData.setAddressNumber(((TextView) findViewById(R.id.house_number)).getText().toString());
        personalData.setAddressNumberAppendix(((TextView) findViewById(R.id.number_appendix)).getText().toString());
        personalData.setZipcode(((TextView) findViewById(R.id.zipcode)).getText().toString());
        personalData.setStreetName(((TextView) findViewById(R.id.street_name)).getText().toString());

        // Both checkboxes are read only in this flavour; elsewhere personalData keeps its loaded
        // values for them.
        if (Util.isVoetbalnlApp()) {
            personalData.setSoccerPartnerMailing(((CheckBox) findViewById(R.id.enable_soccer_partner_mail)).isChecked());
            personalData.setOptInSoccerNewsletter(((CheckBox) findViewById(R.id.newsletter)).isChecked());
        }
    }
    
    /**
     * Validates, copies the form into personalData, applies the age rule, then sends the update
     * behind a progress dialog. The optional listener gets error() on either failure or done(null)
     * on success.
     */
    public void save(final Async.BaseCacheListener listener) {
        // A non-guest who never picked a privacy card is stopped with an alert and nothing is
        // sent. Guests skip this check, because their privacy panel is hidden.
        if (!personalData.isGuestAccount() && !personalData.getPrivacyLevelOwnerSet()) {
            Util.showText(getContext(), R.string.privacy_level_is_mandatory, Style.ALERT);
        }
        else {
            readFields();
            // After this point the flag is true for guests as well.
            personalData.setPrivacyLevelOwnerSet(true);
            // The age comes from the date fields as typed, not from the stored value. If the year
            // difference is 16 but the birthday falls later this month, getAge gives 15, so
            // partner mailing is switched off before sending.
            if (personalData.isGuestAccount() && getAge() < 16)
            {
                personalData.setSoccerPartnerMailing(false);
            }
    
            // The activity is captured now because the callbacks may run after the fragment has
            // left it.
            final Activity activity = getActivity();
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.saving));
            progressDialog.setCancelable(false);
            progressDialog.show();
            PersonAsync.updatePersonalDataForUser(activity, getUser(), personalData, new Async.WebserviceListener() {
                @Override
                public void onError(int errorMessage, Style errorHeader) {
                    // The listener hears about the failure before the message is shown, and on the
                    // callback's thread.
                    if(listener != null){
                        listener.error();
                    }
                    // Only the dismissal is posted to the UI thread; the message is shown from the
                    // callback directly.
                    Util.showText(activity, errorMessage, errorHeader);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
                @Override
                public void onConditionErrors(Message messages) {
                    if(listener != null){
                        listener.error();
                    }
                    Report.conditionErrors(activity, messages);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
                
                @Override
                public void onResult(Navajo navajo) {
                    // On success it confirms, redraws from personalData (which already holds the
                    // edits), closes the dialog and only then calls done(null).
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.showText(activity, R.string.published_success, Style.CONFIRM);
                            updateUI();
                            progressDialog.dismiss();
                            if (listener != null) {
                                listener.done(null);
                            }
                        }
                    });
                }
            });
        }
    }
    
    /**
     * Address, country and contact fields are switched together, driven by getMemberChangeAllowed
     * in updateUI.
     */
    private void setAddressFieldsEnabled(boolean enable) {
        ((TextView) findViewById(R.id.street_name)).setEnabled(enable);
        ((TextView) findViewById(R.id.house_number)).setEnabled(enable);
        ((TextView) findViewById(R.id.number_appendix)).setEnabled(enable);
        ((TextView) findViewById(R.id.zipcode)).setEnabled(enable);
        ((TextView) findViewById(R.id.city)).setEnabled(enable);
        
        ((Spinner) findViewById(R.id.country_spinner)).setEnabled(enable);
        ((TextView) findViewById(R.id.email)).setEnabled(enable);
        ((TextView) findViewById(R.id.phone)).setEnabled(enable);
        ((TextView) findViewById(R.id.mobile)).setEnabled(enable);
    }
    
    /**
     * Counts whole years between the birth date in the fields and now, minus one if this year's
     * birthday is still ahead. For example, a year difference of 16 with a birth month of 9
     * against a current month of 3 gives 15. Months are compared as Calendar values on both sides,
     * so the zero-based numbering cancels out.
     */
    public final int getAge() {
        Calendar birthDate = Calendar.getInstance();
        // The field date is turned into a string by PersonalData and then into milliseconds by
        // DateUtil.toUnixTimestamp.
        birthDate.setTimeInMillis(DateUtil.toUnixTimestamp(getBirthDateFromFields()));
        
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        
        int age = now.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        if (birthDate.get(Calendar.MONTH) > now.get(Calendar.MONTH)) {
            age--;
        } else
            if (birthDate.get(Calendar.MONTH) == now.get(Calendar.MONTH) && birthDate.get(Calendar.DATE) > now.get(Calendar.DATE)) {
                age--;
            }
            
            return age;
    }
    
    private String getBirthDateFromFields()
    {
        // A throwaway PersonalData reuses setBirthDate's formatting without touching personalData.
        PersonalData dummyData = new PersonalData();
        dummyData.setBirthDate(((TextView) findViewById(R.id.day)).getText().toString(), ((TextView) findViewById(R.id.month)).getText().toString(), ((TextView) findViewById(R.id.year)).getText().toString());
        return dummyData.getBirthDate();
    }
    
    /**
     * Refills every view from personalData, so anything typed but not yet copied by readFields is
     * replaced. Before the first load it only hides the photo container and disables save.
     */
    public void updateUI() {
        
        // The photo section is shown only for union accounts.
        findViewById(R.id.photo_container).setVisibility(personalData != null && personalData.isUnionAccount() ? View.VISIBLE : View.GONE);
        findViewById(R.id.save).setEnabled(personalData != null);
        if (personalData != null) {
            findViewById(R.id.personal_data_info).setVisibility(personalData.isGuestAccount() ? View.GONE : View.VISIBLE);
            ((TextView) findViewById(R.id.first_name)).setText(personalData.getFirstName());
            // Name fields are editable only for guest accounts; for members they display what the
            // server holds.
            findViewById(R.id.first_name).setEnabled(personalData.isGuestAccount());
            ((TextView) findViewById(R.id.last_name)).setText(personalData.getLastName());
            findViewById(R.id.last_name).setEnabled(personalData.isGuestAccount());
            ((TextView) findViewById(R.id.infix)).setText(personalData.getInfix());
            findViewById(R.id.infix).setEnabled(personalData.isGuestAccount());
            ((TextView) findViewById(R.id.initials)).setText(personalData.getInitials());
            findViewById(R.id.initials).setEnabled(personalData.isGuestAccount());
            ((TextView) findViewById(R.id.street_name)).setText(personalData.getStreetName());
            ((TextView) findViewById(R.id.house_number)).setText(personalData.getAddressNumber());
            ((TextView) findViewById(R.id.number_appendix)).setText(personalData.getAddressNumberAppendix());
            ((TextView) findViewById(R.id.zipcode)).setText(personalData.getZipcode());
            ((TextView) findViewById(R.id.city)).setText(personalData.getCity());
            // Hiding the privacy panel for guests is what lets save skip the privacy check for
            // them.
            findViewById(R.id.privacy_panel).setVisibility(personalData.isGuestAccount() ? View.GONE : View.VISIBLE);
    
            // The birth date, like the names, is editable only by guests.
            findViewById(R.id.year).setEnabled(personalData.isGuestAccount());
            findViewById(R.id.month).setEnabled(personalData.isGuestAccount());
            findViewById(R.id.day).setEnabled(personalData.isGuestAccount());
    
            findViewById(R.id.gender_spinner).setEnabled(personalData.isGuestAccount());
    
            // Selects the spinner entry whose key equals the stored gender. With no match the
            // current selection is kept.
            String[] genderOptions = getResources().getStringArray(R.array.gender_keys);
            for (int i = 0;i < genderOptions.length;i++) {
                if (genderOptions[i].equals(personalData.getGender())) {
                    ((Spinner) findViewById(R.id.gender_spinner)).setSelection(i);
                }
            }
            
            // Expected as year-month-day with an optional time after a space. A value such as
            // "Y-M-D hh:mm" splits on "-" into year, month and "D hh:mm", and the day is cut at
            // the space.
            String birthDate = personalData.getBirthDate();
            
            if (!Util.isEmpty(birthDate)) {
                ((TextView) findViewById(R.id.year)).setText(birthDate.split("-")[0]);
                ((TextView) findViewById(R.id.month)).setText(birthDate.split("-")[1]);
                ((TextView) findViewById(R.id.day)).setText(birthDate.split("-")[2].split(" ")[0]);
            }
            
            ((Spinner) findViewById(R.id.country_spinner)).setAdapter(new NavajoSelectionAdapter(getActivity()) {
                // The adapter is rebuilt on each redraw from the current country property in
                // personalData.
                @Override
                public Property getProperty() {
                    return personalData.getCountry();
                }
            });
            
            ((Spinner) findViewById(R.id.country_spinner)).setSelection(((NavajoSelectionAdapter) ((Spinner) findViewById(R.id.country_spinner)).getAdapter()).getSelected());
            ((Spinner) findViewById(R.id.country_spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Moves the selected flag inside the Navajo country property, so the zipcode
                // lookup and save read the country from personalData rather than from the spinner.
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    personalData.getCountry().getSelected().setSelected(false);
                    ((Selection) personalData.getCountry().getAllSelections().get(position)).setSelected(true);
                }
                
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                
                }
            });
            ((TextView) findViewById(R.id.email)).setText(personalData.getEmail());
            ((TextView) findViewById(R.id.phone)).setText(personalData.getPhone());
            ((TextView) findViewById(R.id.mobile)).setText(personalData.getMobile());
            
            // In the two named flavours, both data warnings link to the federation terms page.
            if (Util.isVoetbalnlApp() || Util.isWedstrijdzakenApp()) {
                findViewById(R.id.communication_data_warning).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://purl.example/terms/federation")));
                    }
                });
                findViewById(R.id.address_data_warning).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://purl.example/terms/federation")));
                    }
                });
            }
            // The checkbox labels contain links. LinkMovementMethod makes them tappable, and they
            // are coloured with the primary colour.
            if (Util.isVoetbalnlApp()) {
                ((TextView) findViewById(R.id.newsletter)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) findViewById(R.id.newsletter)).setLinkTextColor(getResources().getColor(R.color.primary));
                ((CheckBox) findViewById(R.id.newsletter)).setChecked(personalData.isOptInSoccerNewsletter());
    
                ((TextView) findViewById(R.id.enable_soccer_partner_mail)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) findViewById(R.id.enable_soccer_partner_mail)).setLinkTextColor(getResources().getColor(R.color.primary));
                ((CheckBox) findViewById(R.id.enable_soccer_partner_mail)).setChecked(personalData.isSoccerPartnerMailing());
            }
    
            // Applies the under-16 guest rule to the partner-mail checkbox after each redraw.
            updateSoccerPartnerMailVisibility();
            
            // Whether address and contact fields are editable comes from the server-side flag, not
            // from the account type.
            setAddressFieldsEnabled(personalData.getMemberChangeAllowed());
        
            // For members, the four cards preview how the user appears at each privacy level,
            // using a Person built from personalData.
            if (!personalData.isGuestAccount()) {
                Person selfUser = new Person(personalData);
                int genderPicturePlaceholder = R.drawable.default_player_neutral_disabled;
                // Positions 0 and 1 rely on the order of gender_keys; any other position keeps the
                // neutral placeholder.
                if (((Spinner) findViewById(R.id.gender_spinner)).getSelectedItemPosition() == 0) {
                    genderPicturePlaceholder = R.drawable.default_player_man_disabled;
                }
                else if (((Spinner) findViewById(R.id.gender_spinner)).getSelectedItemPosition() == 1) {
                    genderPicturePlaceholder = R.drawable.default_player_woman_disabled;
                }
    
                ((ImageView) findViewById(R.id.privacy_level_limited_container).findViewById(R.id.image)).setImageResource(genderPicturePlaceholder);
                ((TextView) findViewById(R.id.privacy_level_open_container).findViewById(R.id.first_name)).setText(selfUser.getFirstName(true));
                ((TextView) findViewById(R.id.privacy_level_open_container).findViewById(R.id.last_name)).setText(selfUser.getLastName(true));
                ((TextView) findViewById(R.id.privacy_level_normal_container).findViewById(R.id.first_name)).setText(selfUser.getFirstName(true));
                ((TextView) findViewById(R.id.privacy_level_normal_container).findViewById(R.id.last_name)).setText(selfUser.getLastName(true));
                ((TextView) findViewById(R.id.privacy_level_limited_container).findViewById(R.id.first_name)).setText(selfUser.getFirstName(true));
                ((TextView) findViewById(R.id.privacy_level_limited_container).findViewById(R.id.last_name)).setText(selfUser.getLastName(true));
                ((TextView) findViewById(R.id.privacy_level_private_container).findViewById(R.id.first_name)).setText(R.string.empty);
                ((TextView) findViewById(R.id.privacy_level_private_container).findViewById(R.id.last_name)).setText(R.string.anonymous);
        
                ((ImageView) findViewById(R.id.privacy_level_open_selector)).setImageResource(personalData.getPrivacyLevelOwnerSet() && "OPEN".equals(personalData.getPrivacyLevel()) ? R.drawable.check_circle_large_positive_color : R.drawable.circle_white_border);
                ((ImageView) findViewById(R.id.privacy_level_normal_selector)).setImageResource(personalData.getPrivacyLevelOwnerSet() && "NORMAL".equals(personalData.getPrivacyLevel()) ? R.drawable.check_circle_large_positive_color : R.drawable.circle_white_border);
                ((ImageView) findViewById(R.id.privacy_level_limited_selector)).setImageResource(personalData.getPrivacyLevelOwnerSet() && "LIMITED".equals(personalData.getPrivacyLevel()) ? R.drawable.check_circle_large_positive_color : R.drawable.circle_white_border);
                ((ImageView) findViewById(R.id.privacy_level_private_selector)).setImageResource(personalData.getPrivacyLevelOwnerSet() && "PRIVATE".equals(personalData.getPrivacyLevel()) ? R.drawable.check_circle_large_positive_color : R.drawable.circle_white_border);
        
        
                // A card is highlighted only when the owner has chosen a level and it matches this
                // card, so a level set only by the server shows no card selected.
                findViewById(R.id.privacy_level_open_container).setBackgroundResource(personalData.getPrivacyLevelOwnerSet() && "OPEN".equals(personalData.getPrivacyLevel()) ? R.drawable.card_selected : R.drawable.card_background);
                findViewById(R.id.privacy_level_normal_container).setBackgroundResource(personalData.getPrivacyLevelOwnerSet() && "NORMAL".equals(personalData.getPrivacyLevel()) ? R.drawable.card_selected : R.drawable.card_background);
                findViewById(R.id.privacy_level_limited_container).setBackgroundResource(personalData.getPrivacyLevelOwnerSet() && "LIMITED".equals(personalData.getPrivacyLevel()) ? R.drawable.card_selected : R.drawable.card_background);
                findViewById(R.id.privacy_level_private_container).setBackgroundResource(personalData.getPrivacyLevelOwnerSet()
                        && "PRIVATE".equals(personalData.getPrivacyLevel()) ? R.drawable.card_selected : R.drawable.card_background);
            }
        }
    }
    
    /**
     * Guests younger than 16 by the field dates do not see the partner-mail checkbox; members
     * always see it.
     */
    private void updateSoccerPartnerMailVisibility() {
        if (personalData != null) {
            findViewById(R.id.enable_soccer_partner_mail).setVisibility(personalData.isGuestAccount() && getAge() < 16 ? View.GONE : View.VISIBLE);
        }
    }
    
    @Override
    public void onDestroyView() {
        // The receiver is unregistered only while an activity is attached, because
        // LocalBroadcastManager needs a context.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(photoUploadReceiver);
        }
        super.onDestroyView();
    }
    
    @Override
    public int getTitle() {
        // The string resource used as this screen's title.
        return R.string.my_data;
    }
    
    @Override
    public int getRootLayout() {
        // The layout that holds every view this fragment looks up.
        return R.layout.fragment_personal_data;
    }
    
}
