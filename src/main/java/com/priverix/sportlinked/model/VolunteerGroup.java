/*
 * Collects the volunteers of one activity as a list, filled from the Participants message of a
 * Navajo response. getActive and getWithdraw return new groups filtered by status that keep the
 * union ID. asBundle and fromBundle pass a group between screens inside a serializable holder.
 */
package com.priverix.sportlinked.model;

import android.content.Context;
import android.os.Bundle;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Used to save the participants of an activity.
 */
public class VolunteerGroup extends ArrayList<Volunteer> implements Cacheable, Serializable {
    private static final long serialVersionUID = 8130363492614621988L;

    protected static final String BUNDLE_TAG = "volunteergroup";

    /**
     * Set in loadFromNavajo from the owner and copied into every filtered group.
     */
    private String unionId;

    /**
     * The group is wrapped because, when the bundle is parcelled, Parcel writes any List value as
     * a plain list before it checks Serializable. That would bring back an ArrayList, which
     * fromBundle could not treat as a VolunteerGroup.
     */
    public Bundle asBundle() {
        Bundle result = new Bundle();
        result.putSerializable(BUNDLE_TAG, new GroupHolder(this));
        return result;
    }

    /**
     * Returns null when the bundle has no group entry.
     */
    public static VolunteerGroup fromBundle(Bundle bundle) {
        return bundle.containsKey(BUNDLE_TAG) ? ((GroupHolder) bundle.getSerializable(BUNDLE_TAG)).getGroup() : null;
    }

    /**
     * Entries are appended to what the list already holds, so loading the same response twice adds
     * every participant twice. A null response leaves the list unchanged but still sets unionId.
     */
    @Override
    public void loadFromNavajo(Navajo response, DataOwner owner, Context context, boolean isForceRefresh) {
        this.unionId = ((HasUnionId) owner).getUnionId();
        if (response != null) {
            for (Message participant : response.getMessage("Participants").getElements()) {
                // Status and ActivityId may be absent and then become null, while every other
                // property is read directly. Sex must parse as an int, and the manager flag is
                // always false here.
                add(new Volunteer(unionId,
                        participant.getProperty("PersonId").getValue(),
                        Integer.parseInt(participant.getProperty("Sex").getValue()),
                        participant.getProperty("Initials").getValue(),
                        participant.getProperty("FirstName").getValue(),
                        participant.getProperty("Infix").getValue(),
                        participant.getProperty("LastName").getValue(),
                        participant.getProperty("ClubId").getValue(),
                        participant.getProperty("PersonInternalId").getValue(),
                        participant.getProperty("Email").getValue(),
                        participant.getProperty("Email2").getValue(),
                        participant.getProperty("Mobile").getValue(),
                        participant.getProperty("Mobile2").getValue(),
                        participant.getProperty("Status") == null ? null : participant.getProperty("Status").getValue(),
                        participant.getProperty("ActivityId") == null ? null : participant.getProperty("ActivityId").getValue(), false));
            }
        }
    }

    /**
     * Filter participants. Only return those actually participating
     */
    public VolunteerGroup getActive() {
        VolunteerGroup result = new VolunteerGroup();
        result.unionId = this.unionId;
        // Null entries are skipped. A volunteer counts as active when assigned or subscribed, so
        // withdrawn volunteers and those with any other or a null status are left out.
        for (Volunteer volunteer : this) {
            if (volunteer != null && (volunteer.isAssigned() || volunteer.isSubscribed())) {
                result.add(volunteer);
            }
        }
        return result;
    }

    public VolunteerGroup getWithdraw() {
        VolunteerGroup result = new VolunteerGroup();
        result.unionId = this.unionId;
        // Null entries are skipped, and only the status withdraw is kept.
        for (Volunteer volunteer : this) {
            if (volunteer != null && volunteer.isWithdraw()) {
                result.add(volunteer);
            }
        }
        return result;
    }

    /**
     * An inner class, so each holder also serializes its enclosing instance, which is the same
     * group it wraps because asBundle creates it from that group.
     */
    class GroupHolder implements Serializable {
        private static final long serialVersionUID = 3454015621910221762L;
        private VolunteerGroup group;

        public GroupHolder(VolunteerGroup group) {
            this.group = group;
        }

        public VolunteerGroup getGroup() {
            return group;
        }
    }
}
