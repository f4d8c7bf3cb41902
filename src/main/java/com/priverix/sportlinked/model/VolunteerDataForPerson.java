/*
 * Holds a person's volunteering summary: point totals, a blocked selection, the task list and a
 * week of availability. All of it is filled by loadFromNavajo from one Navajo response. The
 * getters only return what that call stored.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;
import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.Property;
import com.priverix.sportlinked.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VolunteerDataForPerson implements Cacheable, Serializable {
    private int pointsRequired, pointsFulfilled, pointsPlanned;
    private List<VolunteerTask> tasks;
    private List<VolunteerAvailability> availability;
    private String startDate, endDate;
    /**
     * getPointsFulfilled and getStatusString both branch on the value of this property's selected
     * option.
     */
    private Property blocked;

    public int getPointsRequired() {
        return pointsRequired;
    }

    public int getPointsPlanned() {
        return pointsPlanned;
    }

    /**
     * Reports the real fulfilled points only when the selected value is ___DUMMY_ELEMENT___. Any
     * other selection, including -1, reports the required points instead.
     */
    public int getPointsFulfilled() {
        return "___DUMMY_ELEMENT___".equals(blocked.getSelected().getValue()) ? pointsFulfilled : pointsRequired;
    }

    /**
     * For ___DUMMY_ELEMENT___ or -1, the text is the formatted summary of fulfilled, required and
     * planned points, in that order. For any other selection, it is the option's name.
     */
    public String getStatusString(Activity activity) {
        return "___DUMMY_ELEMENT___".equals(blocked.getSelected().getValue()) || "-1".equals(blocked.getSelected().getValue()) ? activity.getString(R.string.volunteer_progress_summary, pointsFulfilled, pointsRequired, pointsPlanned) : blocked.getSelected().getName();
    }

    public List<VolunteerTask> getTasks() {
        return tasks;
    }

    public List<VolunteerAvailability> getAvailability() {
        return availability;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    @Override
    public void loadFromNavajo(Navajo response, DataOwner owner, Context context, boolean isForceRefresh) {
        // load total points amount and points fulfilled
        pointsRequired = Integer.parseInt(response.getMessage("PersonValues").getProperty("PointsRequired").getValue());
        pointsFulfilled = Integer.parseInt(response.getMessage("PersonValues").getProperty("PointsFulfilled").getValue());
        // PointsNotFulfilled is the value that getPointsPlanned returns.
        pointsPlanned = Integer.parseInt(response.getMessage("PersonValues").getProperty("PointsNotFulfilled").getValue());
        blocked = response.getMessage("PersonValues").getProperty("Blocked");
        // load all the possible tasks
        tasks = new ArrayList<VolunteerTask>();
        // Every task gets the primary club ID stored in the GLOBAL preferences, or null if none
        // was stored.
        String primaryClubId = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getString("primaryClubId", null);
        for (Message taskMessage : response.getMessage("VolunteerTypes").getElements()) {
            // owner must implement HasUnionId, or the cast throws ClassCastException.
            tasks.add(new VolunteerTask(((HasUnionId) owner).getUnionId(), primaryClubId, taskMessage));
        }
        // load availability
        availability = new ArrayList<VolunteerAvailability>();
        // Builds seven entries with day indexes 1, 2, 3, 4, 5, 6 and then 0, all read from the
        // same PersonAvailability message.
        for (int i = 0; i < 7; i++) {
            availability.add(new VolunteerAvailability(((HasUnionId) owner).getUnionId(), response.getMessage("PersonAvailability"), (i + 1) % 7));
        }
        startDate = response.getMessage("PersonAvailability").getProperty("StartDate").getValue();
        endDate = response.getMessage("PersonAvailability").getProperty("EndDate").getValue();
    }
}
