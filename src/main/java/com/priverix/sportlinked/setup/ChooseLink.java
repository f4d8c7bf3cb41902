/*
 * Shows the persons carried in a Navajo document passed by the caller and links the account to the
 * one the user taps. onCreate reads the document from the intent extra named by EXTRA_KEY_NAME.
 * loadPersons turns each Person message into a Person or ClubPerson in the shared persons list,
 * and the inner adapter renders that list. A tap calls linkPerson, which sends the choice through
 * UserAsync.linkDirect. On success the tapped person becomes the current user and Registration
 * opens; condition errors are turned into messages by their Id.
 */
package com.priverix.sportlinked.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.Property;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatActivity;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.UserAsync;
import com.priverix.sportlinked.model.ClubPerson;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.PersonViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class ChooseLink extends AnalyticsAppCompatActivity {
	/**
	 * Intent extra key under which callers such as Login put the serialized Navajo login result.
	 */
	public static String EXTRA_KEY_NAME = "navajo";

	private PersonListAdapter adapter = new PersonListAdapter();
	/**
	 * Backing list shared by loadPersons, which fills it, and the adapter, which reads it by
	 * position.
	 */
	private List<Person> persons = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_link);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		Util.setActionBarTitle(this, R.string.choose_person_allcaps, false);

		// A missing extra yields null, which loadPersons treats as a document without persons.
		Navajo navajo = (Navajo) getIntent().getSerializableExtra(EXTRA_KEY_NAME);
		loadPersons(navajo);
	}

	private void loadPersons(Navajo navajo) {
		persons.clear();
		// True only when a Person message exists and holds at least one element. Otherwise the
		// list stays empty, but the RecyclerView is still given its layout manager, adapter and
		// divider.
		boolean havePersons = navajo != null && navajo.getMessage("Person") != null && navajo.getMessage("Person").getElements().size() > 0;

		((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(this));
		((RecyclerView) findViewById(R.id.list)).setAdapter(adapter);
		((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(this));
		if (havePersons) {
			for (Message personMessage : navajo.getMessage("Person").getElements()) {
				// Only the presence of a ClubId property is tested, not its value. With it the
				// entry becomes a ClubPerson that also carries ClubId and PersonInternalId;
				// without it the entry is a plain Person whose last argument is null.
				if (personMessage.getProperty("ClubId") != null) {
					persons.add(new ClubPerson(
							personMessage.getProperty("UnionId").getValue(),
							personMessage.getProperty("PersonId").getValue(),
							Person.readGenderFromMessage(personMessage),
							personMessage.getProperty("Initials").getValue(),
							personMessage.getProperty("FirstName").getValue(),
							personMessage.getProperty("Infix").getValue(),
							personMessage.getProperty("LastName").getValue(),
							personMessage.getProperty("ClubId").getValue(),
							personMessage.getProperty("PersonInternalId").getValue()));
				} else {
					persons.add(new Person(
							personMessage.getProperty("UnionId").getValue(),
							personMessage.getProperty("PersonId").getValue(),
							Person.readGenderFromMessage(personMessage),
							personMessage.getProperty("Initials").getValue(),
							personMessage.getProperty("FirstName").getValue(),
							personMessage.getProperty("Infix").getValue(),
							personMessage.getProperty("LastName").getValue(),
							null));
				}
			}
		}
		// Needed because the list was changed in place after the adapter had already been
		// attached.
		adapter.notifyDataSetChanged();
	}

	private void linkPerson(final Person person) {
		// The progress dialog cannot be cancelled, so it stays up until one of the three callbacks
		// dismisses it.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(false);
		progressDialog.show();
		UserAsync.linkDirect(this, person, new Async.WebserviceListener() {
			@Override
			public void onResult(Navajo result) {
				progressDialog.dismiss();
				// The tapped person, not anything read from the result, is stored as the user
				// before Registration opens.
				User.setUser(ChooseLink.this, person);

				startActivity(new Intent(ChooseLink.this, Registration.class));
			}

			@Override
			public void onError(int messageId, Style style) {
				progressDialog.dismiss();
				Util.showText(ChooseLink.this, messageId, style);
			}

			@Override
			public void onConditionErrors(Message conditions) {
				progressDialog.dismiss();
				// Every condition gets its own message, so two conditions show two messages, and a
				// condition without an Id property is skipped. ALREADY_LINKED shows the server's
				// Description text, and unknown Ids fall back to no_expected_result. The other Ids
				// reuse onError, which calls dismiss on the progress dialog again.
				for (int i = 0; i < conditions.getArraySize(); i++) {
					Property id = conditions.getMessage(i).getProperty("Id");
					if (id != null) {
						if ("ALREADY_LINKED".equals(id.getValue())) {
							Util.showText(ChooseLink.this, conditions.getMessage(i).getProperty("Description").getValue(), Style.ALERT);
						} else if ("NO_MATCH_FOUND".equals(id.getValue())) {
							onError(R.string.no_person_found, Style.ALERT);
						} else if ("NOT_WHITE_LISTED".equals(id.getValue())) {
							onError(R.string.not_whitelisted, Style.ALERT);
						} else if ("BLACK_LISTED".equals(id.getValue())) {
							onError(R.string.personid_blacklisted, Style.ALERT);
						} else if ("INVALID_EMAIL".equals(id.getValue())) {
							onError(R.string.link_invalid_email, Style.ALERT);
						} else {
							onError(R.string.no_expected_result, Style.ALERT);
						}
					}
				}

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Adapter over persons in which every row is a PersonViewHolder and each item id is simply its
	 * position.
	 */
	class PersonListAdapter extends RecyclerView.Adapter {
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
			bindPerson((PersonViewHolder) itemHolder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createPersonHolder(parent, viewType);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public PersonViewHolder createPersonHolder(ViewGroup parent, int viewType) {
			return new PersonViewHolder(parent, true, false);
		}

		public void bindPerson(final PersonViewHolder holder, final int position) {
			holder.fillWith(ChooseLink.this, persons.get(position), false, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read when the click happens rather than taken from the bind
					// call, so a recycled holder links the person it currently shows.
					linkPerson(persons.get(holder.getAdapterPosition()));
				}
			});
			// Under Util.isWedstrijdzakenApp() the detail row is hidden, while the function text
			// always shows the person's union id.
			if (Util.isWedstrijdzakenApp()) {
				holder.itemView.findViewById(R.id.detail_row).setVisibility(View.GONE);
			}
			((TextView) holder.itemView.findViewById(R.id.function)).setText(persons.get(position).getUnionId());
		}

		@Override
		public int getItemCount() {
			return persons.size();
		}
	}
}
