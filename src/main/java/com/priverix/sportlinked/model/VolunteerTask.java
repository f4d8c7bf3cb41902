/*
 * Holds one volunteer task read from a server Message, together with the union and club it belongs
 * to, and serves it to screens and to the cache. The constructor copies every field out of the
 * message once, and the getters only return what it stored. The task is also handed to
 * Cache.getOrLoad as the owner of two kinds of data, participants and the task image. fromServer
 * picks the matching server request by the cache type it receives. Being Serializable lets screens
 * pass the whole object through a Bundle.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.volunteer.VolunteerAsync;

import java.io.Serializable;

public class VolunteerTask implements DataOwner, HasUnionId, HasVolunteerGroup, Serializable {

  private static final long serialVersionUID = -4698991634951857505L;
private String unionId;
  private String clubId;
  private String taskId;
  private String title, description, location;
  private int minimumAge, minimumParticipants, maximumParticipants;
  private Volunteer taskManager;
  private int points;
  private String groupId;
  private boolean subscriptionAllowed;
  private String relationStart, relationEnd;
  private boolean active;

  private String clubCertificateName;

  private String unionCertificateName;

  /**
   * Fields are read by property name. Only RelationStart, RelationEnd and HasPreferredTask are
   * checked for null before reading, so the message must carry every other property used here.
   */
  public VolunteerTask(String unionId, String clubId, Message message) {
    this.unionId = unionId;
    this.clubId = clubId;
    taskId = message.getProperty("VolunteerTypeId").getValue();
    title  = message.getProperty("Name").getValue();
    description = message.getProperty("Description").getValue();
    location = message.getProperty("Location").getValue();
    // A value that is null or not a whole number, e.g. "abc", leaves minimumAge at 0. The
    // participant counts and points below behave the same way.
    try {
      minimumAge = Integer.parseInt(message.getProperty("MinimumAge").getValue());
    } catch (NumberFormatException e) {
    }
    try {
      minimumParticipants = Integer.parseInt(message.getProperty("MinimumParticipants").getValue());
    } catch (NumberFormatException e) {
    }
    try {
      maximumParticipants = Integer.parseInt(message.getProperty("MaximumParticipants").getValue());
    } catch (NumberFormatException e) {
    }
    // The nested TaskManager message must be present, since its properties are read without a
    // check.
    Message taskManagerMessage = message.getMessage("TaskManager");
    taskManager = new Volunteer(unionId,
            taskManagerMessage.getProperty("PersonId").getValue(),
            Person.readGenderFromMessage(taskManagerMessage),
            taskManagerMessage.getProperty("Initials").getValue(),
            taskManagerMessage.getProperty("FirstName").getValue(),
            taskManagerMessage.getProperty("Infix").getValue(),
            taskManagerMessage.getProperty("LastName").getValue(),
            taskManagerMessage.getProperty("ClubId").getValue(),
            taskManagerMessage.getProperty("PersonInternalId").getValue(),
            taskManagerMessage.getProperty("Email").getValue(),
            taskManagerMessage.getProperty("Email2").getValue(),
            taskManagerMessage.getProperty("Mobile").getValue(),
            taskManagerMessage.getProperty("Mobile2").getValue(),
            null,
            null,
            true
    );
    try {
      points = Integer.parseInt(message.getProperty("TaskValue").getValue());
    } catch (NumberFormatException e) {
    }

    // Boolean.parseBoolean gives true only for "true" in any letter case; null or any other text
    // gives false.
    subscriptionAllowed = Boolean.parseBoolean(message.getProperty("SubscriptionAllowed").getValue());
    
    if (message.getProperty("RelationStart") != null)
    	relationStart = message.getProperty("RelationStart").getValue();
    if (message.getProperty("RelationEnd") != null)
    	relationEnd = message.getProperty("RelationEnd").getValue();
    // Without a HasPreferredTask property, active keeps its default of false.
    if (message.getProperty("HasPreferredTask") != null)
    	active = Boolean.parseBoolean(message.getProperty("HasPreferredTask").getValue());
    
    this.clubCertificateName = message.getProperty("TaskClubCertificateName").getValue();
    this.unionCertificateName = message.getProperty("TaskUnionCertificateName").getValue();
  }

  public String getTitle() {
    return title;
  }

  public String getDefaultLocation() {
    // Only null is replaced with "-"; any other value is returned as it is.
    return location == null ? "-" : location;
  }

  public String getDescription() {
    return description;
  }
  
  public boolean isActive() {
	  return active;
  }
  
  public boolean isSubscriptionAllowed() {
    return subscriptionAllowed;
  }

  public Volunteer getTaskManager() {
    return taskManager;
  }

  public int getPoints() {
    return points;
  }

  public int getMaximumParticipants() {
    return maximumParticipants;
  }

  public int getMinimumParticipants() {
    return minimumParticipants;
  }

  /**
   * Shows the placeholder at once and replaces it with the task image when the cache delivers one.
   * With a null activity nothing happens. If setting the placeholder runs out of memory, the
   * method returns before the image load is started.
   */
  public void fillImageView(final Activity activity, final ImageView imageView) {
    if (activity != null) {
      try {
        imageView.setImageResource(R.drawable.slclub_bg);
      } catch (OutOfMemoryError e) {
        return;
      }

      Cache.getOrLoad(Cache.CacheType.VolunteerImage, activity, true, false, new Async.CacheListener() {
        @Override
        public void done(Object object) {
          showBitmap((NavajoBitmap) object);
        }

        public void showBitmap(final NavajoBitmap bitmap) {
          // The view is changed only inside runOnUiThread, so it is touched on the UI thread
          // whichever thread calls done. A NavajoBitmap holding no bitmap leaves the placeholder
          // in place.
          activity.runOnUiThread(new Runnable() {
            public void run() {
              try {
                if (bitmap.getBitmap() != null) {
                  imageView.setImageBitmap(bitmap.getBitmap());
                }
              } catch (OutOfMemoryError e) {
              }
            };
          });
        }

        @Override
        public void error() {
        }

      }, this);
    }
  }

  public Bundle asBundle() {
    Bundle bundle = new Bundle();
    // The key must match the one fromBundle reads.
    bundle.putSerializable("volunteerTask", this);
    return bundle;
  }

  public static VolunteerTask fromBundle(Bundle bundle) {
    return (VolunteerTask) bundle.getSerializable("volunteerTask");
  }

  @Override
  public void getOrLoadVolunteerParticipants(Activity activity, boolean forceRefresh, String groupId, Async.CacheListener<VolunteerGroup> listener) {
    // groupId is stored before the load because fromServer takes no group argument. It reads the
    // field when it builds the VolunteerGroup request.
    this.groupId = groupId;
    Cache.getOrLoad(Cache.CacheType.VolunteerGroup, activity, forceRefresh, false, listener, this);
  }

  @Override
  public String getCacheId() {
    // Example: taskId "42" gives the cache id "volunteer-task-42".
    return "volunteer-task-" + taskId;
  }

  @Override
  public void fromServer(Context context, Cache.CacheType cachetype, Async.WebserviceListener listener) {
    switch (cachetype) {
    case VolunteerGroup:
      // The logged-in person is read from the "GLOBAL" shared preferences.
      VolunteerAsync.getVolunteerParticipants(context, Person.getPerson(context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE)), this, groupId, listener);
      break;
    case VolunteerImage:
      VolunteerAsync.getVolunteerImage(context, this, listener);
      break;
    // Any other cache type starts no request.
    default:
    }
  }

  public String getTaskId() {
    return taskId;
  }

  @Override
  public String getUnionId() {
    return unionId;
  }

	public String getRelationStart() {
		return relationStart;
	}
	
	public String getRelationEnd() {
		return relationEnd;
	}

  /**
   * Example: minimumAge 16, a club certificate "A" and an empty union certificate give "16+, A".
   * If the age failed to parse, the result starts with "0+".
   */
  public String getRequirements() {
    String requirements = minimumAge + "+";
    if (!Util.isEmpty(clubCertificateName)) {
      requirements += ", " + clubCertificateName;
    }
    if (!Util.isEmpty(unionCertificateName)) {
      requirements += ", " + unionCertificateName;
    }
    return requirements;
  }

  public String getClubId() {
    return clubId;
  }

}
