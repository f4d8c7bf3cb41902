/*
 * Keeps a match's events as a list and records every event passed to remove or removeAll in a
 * separate set, so both the remaining and the removed events can be persisted together. The
 * constructors build events from a message array and drop END_OF_MATCH entries. The filter and
 * count methods answer queries for the fragments by event type, team and member. save serializes
 * the list on the caller's thread, then on a background thread writes "<matchId>-events.save"
 * under a lock shared by all instances. It uploads the file through DWFAsync after five seconds,
 * unless a newer save has started. The two load methods read the same JSON back from a string or
 * from that file.
 */
package com.priverix.sportlinked.dwf;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.dwf.live.DWFLiveActivity;
import com.priverix.sportlinked.model.HasUnionId;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class DWFMatchEvents
    extends ArrayList<DWFMatchEvent> implements HasUnionId {

    private static final long serialVersionUID = 3338975813454741271L;

    /**
     * The "__Mongo__" submessage taken by the message constructor; null when the list is built
     * through the team constructor.
     */
    private Message mongo;
    private String mongoId;
    private int matchId;

    /**
     * Static, so writes to the save file from every instance are serialized, not just those of one
     * list.
     */
    private static final Object SAVE_LOCK = new Object();

    /**
     * Acts as a generation stamp for save: background threads compare it with their own stamp, and
     * volatile makes a newer stamp visible to them.
     */
    private volatile long lastSaveTime = System.currentTimeMillis();
    /**
     * A HashSet, so an event removed twice is kept once, as judged by DWFMatchEvent's equals and
     * hashCode.
     */
    private HashSet<DWFMatchEvent> removedEvents = new HashSet<DWFMatchEvent>();

    private String unionId;

    @Override
    public String getUnionId() {
        return unionId;
    }

    public DWFMatchEvents() {
    }

    /**
     * Reads MatchId (parseInt throws NumberFormatException if the value is not numeric), "_id",
     * "__Mongo__" and the "MatchEvent" array from a stored message; no teams are passed on to the
     * events.
     */
    public DWFMatchEvents(String unionId, Message matchEvents) {
        this(unionId, Integer.parseInt(matchEvents.getProperty("MatchId").getValue()),
                    matchEvents.getProperty("_id").getValue(),
                    matchEvents.getMessage("__Mongo__"), matchEvents.getMessage("MatchEvent"), null);
    }

    /**
     * Builds from a bare event array for a known match, leaving mongoId and mongo null.
     */
    public DWFMatchEvents(String unionId, int matchId, Message message, Team[] actualTeams) {
        this(unionId, matchId, null, null, message, actualTeams);
    }

    /**
     * With a null message the list stays empty, matchId stays 0 and mongoId and mongo stay null,
     * even if they were given.
     */
    private DWFMatchEvents(String unionId, int matchId, String mongoId, Message mongo, Message message, Team[] actualTeams) {
        this.unionId = unionId;
        if (message != null) {
            this.mongo = mongo;
            this.mongoId = mongoId;
            this.matchId = matchId;
            for (int i = 0; i < message.getArraySize(); i++) {
                DWFMatchEvent matchEvent = new DWFMatchEvent(unionId, message.getMessage(i), actualTeams);
                add(matchEvent);
                // Removal goes through the overridden remove, so each END_OF_MATCH event ends up
                // in removedEvents rather than simply being skipped.
                if (matchEvent.getMatchEvent() == MatchEvent.END_OF_MATCH) {
                    remove(matchEvent);
                }
            }
        }
    }

    public String getMongoId() {
        return mongoId;
    }

    public Message getMongo() {
        return mongo;
    }

    public int getMatchId() {
        return matchId;
    }

    @Override
    public boolean remove(Object o) {
        // Recorded even when o is not in the list. Any argument that is not a DWFMatchEvent
        // throws ClassCastException.
        removedEvents.add((DWFMatchEvent)o);
        return super.remove(o);
    }

    /**
     * Returns the set itself, so changes made by a caller also change what writeJson writes under
     * "removed".
     */
    public HashSet<DWFMatchEvent> getRemoved() {
        return removedEvents;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        // Every element of c is recorded, whether or not it was present in the list.
        removedEvents.addAll((Collection<DWFMatchEvent>)c);
        return super.removeAll(c);
    }

    /**
     * Keeps events whose type needs a charge code and whose team id equals that of
     * DWFManager.getTeam(home); events with no type are skipped.
     */
    public List<DWFMatchEvent> getChargeCodeEvents(boolean home) {
        List<DWFMatchEvent> result = new ArrayList<DWFMatchEvent>();
        for (DWFMatchEvent event : this) {
            if (event.getMatchEvent() == null) {
                continue;
            } else if (event.getMatchEvent().needsChargeCode()) {
                if (event.getTeam().getTeamId() == DWFManager.getTeam(home).getTeamId()) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    /**
     * Matches are collected first and removed afterwards, because removing inside the for-each
     * loop would throw ConcurrentModificationException; each removed event is also recorded in
     * removedEvents.
     */
    public void removeUnknown() {
        List<DWFMatchEvent> unknowns = new ArrayList<DWFMatchEvent>();
        for (DWFMatchEvent event : this) {
            if (event.getMatchEvent() == null) {
                unknowns.add(event);
            }
        }
        for (DWFMatchEvent unknown : unknowns) {
            remove(unknown);
        }
    }

    /**
     * Result follows list order, and an event is added once for each argument it matches:
     * filter(GOAL, GOAL) returns every goal twice. With no arguments the result is empty.
     */
    public List<DWFMatchEvent> filter(MatchEvent ... matchEvents) {
        List<DWFMatchEvent> result = new ArrayList<DWFMatchEvent>();
        for (DWFMatchEvent event : this) {
            for (MatchEvent matchEvent : matchEvents) {
                if (event.getMatchEvent() == matchEvent) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    /**
     * A null team falls back to the type-only filter; otherwise teams are compared by id, not by
     * instance.
     */
    public List<DWFMatchEvent> filter(MatchEvent matchEvent, Team team) {
        List<DWFMatchEvent> result = null;
        if (team == null) {
            result = filter(matchEvent);
        } else {
            result = new ArrayList<DWFMatchEvent>();
            for (DWFMatchEvent event : this) {
                if (event.getMatchEvent() == matchEvent) {
                    if (event.getTeam().getTeamId() == team.getTeamId()) {
                        result.add(event);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Members are compared by identity, so only the same TeamMember instance matches; either the
     * main or the other member may match.
     */
    public List<DWFMatchEvent> filter(TeamMember member) {
        List<DWFMatchEvent> result = new ArrayList<DWFMatchEvent>();
        for (DWFMatchEvent event : this) {
            if (event.getMember() == member || event.getOtherMember() == member) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * Counts only events where member is the main member, compared by identity; the other member
     * is not checked.
     */
    public int count(MatchEvent matchEvent, TeamMember member) {
        int i = 0;
        for (DWFMatchEvent event : this) {
            if (event.getMatchEvent() == matchEvent) {
                if (event.getMember() == member) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Produces {"removed":[...],"events":[...]}; readJson depends on exactly this key order.
     */
    private void writeJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("removed");
        writer.beginArray();
        for (DWFMatchEvent removedEvent : removedEvents) {
            removedEvent.toJSON(writer);
        }
        writer.endArray();
        writer.name("events");
        writer.beginArray();
        for (DWFMatchEvent event : this) {
            event.toJSON(writer);
        }
        writer.endArray();
        writer.endObject();
    }

    private void readJson(JsonReader reader) throws IOException {
        // Both collections are replaced only once the whole file has been read, so a truncated
        // or malformed file leaves them as they were. clear() bypasses remove(), so the old
        // events are not recorded as removed.
        List<DWFMatchEvent> removed = new ArrayList<>();
        List<DWFMatchEvent> events = new ArrayList<>();
        // Names are consumed without being checked, so the arrays are read by position: the first
        // is taken as removed events and the second as live events.
        reader.beginObject();
        reader.nextName();
        reader.beginArray();
        while (reader.hasNext()) {
            removed.add(DWFMatchEvent.fromJSON(reader, this));
        }
        reader.endArray();
        reader.nextName();
        reader.beginArray();
        while (reader.hasNext()) {
            events.add(DWFMatchEvent.fromJSON(reader, this));
        }
        reader.endArray();
        reader.endObject();
        removedEvents.clear();
        removedEvents.addAll(removed);
        clear();
        addAll(events);
    }

    /**
     * Does nothing unless the activity has saving enabled; errors during serialization abort the
     * save before any thread starts.
     */
    public void save(final DWFLiveActivity activity) {
        if (activity.isSaveEnabled()) {
            // Serialized on the caller's thread so the background thread does not iterate the
            // collections while they are being edited.
            final StringWriter json = new StringWriter();
            try {
                JsonWriter jsonWriter = new JsonWriter(json);
                writeJson(jsonWriter);
                jsonWriter.flush();
            } catch (IOException e) {
                if (Config.DTAP != Config.Dtap.PRODUCTION) {
                    e.printStackTrace();
                }
                return;
            }
            // Stamped together with the snapshot, so a later save always has a later time.
            final long time = Math.max(System.currentTimeMillis(), lastSaveTime + 1);
            lastSaveTime = time;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Each save writes the file at once but uploads only if no newer save started
                    // during the 5 second sleep, so a burst of edits sends one update.
                    // Same name as in saveFileExists and load: "<matchId>-events.save", e.g.
                    // "1234-events.save".
                    File eventsFile = new File(activity.getFilesDir(), activity.getMatch().getMatchId() + "-" + "events.save");
                    try {
                        // Writing happens under the lock, but the sleep below does not, so other
                        // saves can write while this one waits.
                        synchronized (SAVE_LOCK) {
                            // A newer save writes its own, newer snapshot; an older one must not
                            // overwrite it.
                            if (lastSaveTime == time) {
                                eventsFile.createNewFile();
                                FileWriter writer = new FileWriter(eventsFile);
                                try {
                                    writer.write(json.toString());
                                    writer.flush();
                                } finally {
                                    writer.close();
                                }
                            }
                        }
                        sleep(5000);
                        // Only the newest save uploads; for saves stamped 100 and 101, the one at
                        // 100 sees lastSaveTime 101 and skips the upload.
                        if (lastSaveTime == time) {
                            DWFAsync.liveUpdateEvents(eventsFile, activity);
                        }
                    } catch (Exception e) {
                        if (Config.DTAP != Config.Dtap.PRODUCTION) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Checks for the same per-match file name that save writes and the file version of load reads.
     */
    public boolean saveFileExists(DWFLiveActivity activity) {
        File eventsFile = new File(activity.getFilesDir(), activity.getMatch().getMatchId() + "-" + "events.save");
        return eventsFile.exists();
    }

    /**
     * Any parse error is caught and only printed outside production; readJson then leaves the list
     * and the removed set unchanged.
     */
    public void load(String eventsJson, String unionId) {
        try {
            JsonReader reader = new JsonReader(new StringReader(eventsJson));
            readJson(reader);
        } catch (Exception e) {
            if (Config.DTAP != Config.Dtap.PRODUCTION) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing or unreadable file is caught the same way, leaving the current contents; the
     * reader is closed in finally even when parsing fails.
     */
    public void load(DWFLiveActivity activity, String unionId) {
        File eventsFile = new File(activity.getFilesDir(), activity.getMatch().getMatchId() + "-" + "events.save");
        try {
            JsonReader reader = new JsonReader(new FileReader(eventsFile));
            try {
                readJson(reader);
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            if (Config.DTAP != Config.Dtap.PRODUCTION) {
                e.printStackTrace();
            }
        }
    }

}
