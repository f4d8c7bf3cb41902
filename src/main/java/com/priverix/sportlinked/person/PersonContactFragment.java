/*
 * Shows a person's phone, mobile and email on a sub-page and offers either editing one's own data
 * or adding the person to the device address book, depending on whether the person is the
 * signed-in user. Each refresh loads the contact details through the person's cache, then updates
 * the views on the UI thread and reports the refresh as done. The address book button reloads the
 * details with force set, builds a contact insert intent and attaches the photo currently shown in
 * the parent fragment's header. The arguments bundle must be set before any refresh, since it
 * supplies the person and the optional team.
 */
package com.priverix.sportlinked.person;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.ContactDataForPerson;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Page that shows the contact details for a person.
 * If we are the owner of the data shows an edit button.
 * If not we show a button to add to the contacts list.
 */
public class PersonContactFragment extends RefreshableSubFragment {

    /**
     * Person whose contact data is shown; read from the arguments and used by every load.
     */
    private Person person;
    /**
     * Team shared with the signed-in user, used as the contact's company; it is only added to the
     * contact when non-null.
     */
    private Team team;

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        person = Person.fromBundle(arguments);
        team = Team.fromBundle(arguments);
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_person_contact;
    }

    @Override
    public int getTitle() {
        return R.string.person_contact;
    }

    @Override
    public void refreshImpl(boolean forceRefresh, final Activity activity) {
        // The forceRefresh flag is passed through to the cache, so a non-forced refresh may be
        // served from cached contact details.
        person.getOrLoadContactDetails(activity, forceRefresh, new Async.BaseCacheListener() {
            @Override
            public void done(Object data) {
                ContactDataForPerson contact = (ContactDataForPerson) data;
                showContact(contact);
            }

            public void showContact(final ContactDataForPerson contact) {
                // Views may only be touched on the UI thread, while the cache listener can run
                // elsewhere, so the update is posted; doneRefreshing is called right after
                // posting, not after the update has run.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PersonContactFragment.this.updateUI(contact);
                    }
                });
                PersonContactFragment.this.doneRefreshing();
            }

            @Override
            public void error() {
                // A failed load still ends the refresh so the refresh indicator does not stay on;
                // the views keep their previous content.
                PersonContactFragment.this.doneRefreshing();
            }
        });
    }

    @Override
    public void initUI() {
        findViewById(R.id.add_to_address_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Forces a reload so the contact added to the address book carries the latest
                    // details, not a cached copy.
                    person.getOrLoadContactDetails(activity, true, new Async.BaseCacheListener() {
                        @Override
                        public void done(Object data) {
                            ContactDataForPerson contact = (ContactDataForPerson) data;
                            addContact(contact);
                        }

                        public void addContact(ContactDataForPerson contact) {
                            // The insert intent opens the contacts app with a prefilled form; the
                            // mobile number goes in as the primary mobile phone and the landline
                            // as a secondary home phone, so a person with both numbers gets one
                            // mobile and one home entry.
                            Intent intent = new Intent(android.content.Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

                            intent.putExtra(ContactsContract.Intents.Insert.NAME, person.getFullName(false));

                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.getMobile());
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

                            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contact.getEmail());

                            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, contact.getPhone());
                            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);

                            // A team is present only when the arguments held one.
                            if (team != null) {
                                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, team.getTeamName());
                            }

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();

                            // The photo is taken from the header image of the parent fragment,
                            // which must be an AnalyticsFragment holding that view.
                            ImageView photo = (ImageView) ((AnalyticsFragment) getParentFragment()).findViewById(R.id.person_image);
                            if (photo.getDrawable() != null) {
                                // The shown bitmap is encoded as JPEG at quality 95 to get a byte
                                // array the contacts provider can store.
                                Bitmap bmp = ((BitmapDrawable) ((ImageView) ((AnalyticsFragment) getParentFragment()).findViewById(R.id.person_image)).getDrawable()).getBitmap();
                                bmp.compress(Bitmap.CompressFormat.JPEG, 95, stream);

                                // Photo bytes are not a simple insert extra, so they go in as a
                                // data row with the photo MIME type inside the DATA list.
                                ArrayList<ContentValues> data = new ArrayList<ContentValues>();

                                ContentValues row = new ContentValues();
                                row.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                                row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());

                                data.add(row);
                                intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
                            }
                            // Devices without an app that handles contact inserts get a message
                            // instead of a crash.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Util.showText(getActivity(), R.string.no_contacts_app, Style.ALERT);
                            }
                        }
                    });
                }
            }
        });

        findViewById(R.id.edit_my_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersonalDataFragment fragment = new PersonalDataFragment();
                openFragment(fragment);
            }
        });

        refresh(true);
    }

    /**
     * Binds the loaded contact details to the rows and hides each row whose value is empty, so the
     * dial and mail click handlers set here can only be tapped for values that exist. Also
     * switches between the edit button for the signed-in person and the address book button for
     * anyone else.
     */
    public void updateUI(final ContactDataForPerson contact) {
        findViewById(R.id.list_item_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.getPhone())));
            }
        });
        findViewById(R.id.list_item_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.getMobile())));
            }
        });
        findViewById(R.id.list_item_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact.getEmail()));
                startActivity(Intent.createChooser(intent, getString(R.string.send_message)));
            }
        });


        ((TextView) findViewById(R.id.mobile)).setText(contact.getMobile());
        findViewById(R.id.list_item_mobile).setVisibility(Util.isEmpty(contact.getMobile()) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.phone)).setText(contact.getPhone());
        findViewById(R.id.list_item_phone).setVisibility(Util.isEmpty(contact.getPhone()) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.email)).setText(contact.getEmail());
        findViewById(R.id.list_item_email).setVisibility(Util.isEmpty(contact.getEmail()) ? View.GONE : View.VISIBLE);


        // The person counts as ours only when the signed-in user is a Person with the same person
        // id; any other kind of user sees the add button.
        boolean ourPerson = getUser() instanceof Person && person.getPersonId().equals(((Person) getUser()).getPersonId());
        findViewById(R.id.edit_my_data).setVisibility(ourPerson ? View.VISIBLE : View.GONE);
        findViewById(R.id.add_to_address_book).setVisibility(ourPerson ? View.GONE : View.VISIBLE);
    }

}
