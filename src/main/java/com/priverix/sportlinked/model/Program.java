/*
 * Collects one person's schedule as a list of ProgramItem subclasses, built from a Navajo response
 * and then queried through filters. loadFromNavajo walks a fixed series of named messages and
 * turns each element into the matching item type. For official and team-member matches it also
 * attaches a comma-joined function text drawn from companion function messages, and at the end it
 * sorts the whole list by item timestamp. The type selectors and preference filter return a new
 * Program holding the same item objects in list order. The sport and pool filters do the same,
 * except that given null they hand back this very instance. getPools and getSportDescriptions only
 * scan the items and never change the list.
 */
package com.priverix.sportlinked.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The class is itself the item list, so callers add to, iterate and sort it directly, and being
 * Serializable it can travel or be cached as a whole.
 */
public class Program extends ArrayList<ProgramItem> implements Cacheable, Serializable {

    private static final long serialVersionUID = 361285433550427691L;

    public Program() {
        super();
    }

    /**
     * Keeps match items of any match subclass whose timestamp lies before local midnight today. A
     * match at 08:00 today counts as future and is left out, while one from yesterday evening is
     * kept. Non-match items are always dropped.
     */
    public Program getPastMatchItems() {
        Program pastMatchItems = new Program();
        for (ProgramItem item : this) {
            if (item.inFuture()) {
                continue;
            }

            if (item instanceof ProgramItemMatch) {
                pastMatchItems.add(item);
            }
        }
        return pastMatchItems;
    }

    /**
     * Appends to whatever the list already holds and never clears it. dataOwner must implement
     * HasUnionId, because every item is built with that union id. A null navajo leaves the list
     * untouched and unsorted.
     */
    @Override
    public void loadFromNavajo(Navajo navajo, DataOwner dataOwner, Context context, boolean fromCache) {
        if (navajo != null) {
            try {
                // Official matches come first. Their function text comes from the OfficialFunction
                // message; when that message is absent, each official item keeps its empty
                // function.
                Message programMessage = navajo.getMessage("OfficialMatch");
                if (programMessage != null) {
                    Message functionMessage = navajo.getMessage("OfficialFunction");
                    for (Message itemMessage : programMessage.getElements()) {
                        ProgramItemMatchOfficial programItem = new ProgramItemMatchOfficial(((HasUnionId) dataOwner).getUnionId(), itemMessage);
                        if (functionMessage != null) {
                            List<String> functionList = new ArrayList<String>();
                            for (Message officialFunctionMessage : functionMessage.getElements()) {
                                // A function entry belongs to this match when its InternalMatchId
                                // equals the item's internal match id. Entries without that
                                // property are skipped, and a non-numeric id throws into the catch
                                // below.
                                if (officialFunctionMessage.getProperty("InternalMatchId") != null && Integer.parseInt(
                                        officialFunctionMessage.getProperty("InternalMatchId").getValue()) == programItem.getMatchId()) {
                                    // An empty FunctionId makes the entry use RoleDescription;
                                    // otherwise FunctionDescription is used.
                                    String function = Util.isEmpty(officialFunctionMessage.getProperty("FunctionId").getValue())
                                            ? officialFunctionMessage.getProperty("RoleDescription").getValue() :
                                            officialFunctionMessage.getProperty("FunctionDescription").getValue();
                                    // Null, empty and repeated descriptions are skipped, so
                                    // first-seen order is kept without duplicates.
                                    if (function != null && function.length() > 0 && !functionList.contains(function)) {
                                        functionList.add(function);
                                    }
                                }
                            }
                            // Entries for match 42 reading Referee, Referee and Assistant give the
                            // text "Referee, Assistant". A match with no matching entries gets an
                            // empty string.
                            programItem.setFunction(TextUtils.join(", ", functionList));
                        }
                        add(programItem);
                    }
                }
                // Secretary matches are read only when Util.isVoetbalnlApp() is false; the
                // OfficialBlackOutDay block below follows the same check.
                if (!Util.isVoetbalnlApp()) {
                    programMessage = navajo.getMessage("SecretaryMatch");
                    if (programMessage != null) {
                        for (Message itemMessage : programMessage.getElements()) {
                            ProgramItemMatchSecretary programItem = new ProgramItemMatchSecretary(((HasUnionId) dataOwner).getUnionId(), itemMessage);
                            add(programItem);
                        }
                    }
                }
                // Team-member matches link to TeamMemberFunction entries by team, not by match. An
                // entry applies when its TeamId equals the home or away team id, so one entry can
                // label several matches of that team.
                programMessage = navajo.getMessage("TeamMemberMatch");
                if (programMessage != null) {
                    Message functionMessage = navajo.getMessage("TeamMemberFunction");
                    for (Message itemMessage : programMessage.getElements()) {
                        ProgramItemMatchTeamMember programItem = new ProgramItemMatchTeamMember(((HasUnionId) dataOwner).getUnionId(), itemMessage);
                        if (functionMessage != null) {
                            List<String> functionList = new ArrayList<String>();
                            for (Message officialFunctionMessage : functionMessage.getElements()) {

                                // Entries without TeamId are skipped; a non-numeric TeamId throws
                                // into the catch below.
                                if (officialFunctionMessage.getProperty("TeamId") != null) {
                                    int teamId = Integer.parseInt(officialFunctionMessage.getProperty("TeamId").getValue());
                                    if (teamId == programItem.getHomeTeam().getTeamId() || teamId == programItem.getAwayTeam().getTeamId()) {
                                        String function = Util.isEmpty(officialFunctionMessage.getProperty("FunctionId").getValue())
                                                ? officialFunctionMessage.getProperty("RoleDescription").getValue() :
                                                officialFunctionMessage.getProperty("FunctionDescription").getValue();
                                        if (function != null && function.length() > 0 && !functionList.contains(function)) {
                                            functionList.add(function);
                                        }
                                    }
                                }
                            }
                            programItem.setFunction(TextUtils.join(", ", functionList));
                        }
                        add(programItem);
                    }
                }
                // Volunteer activities, trainings and club events are read only when
                // Util.isWedstrijdzakenApp() is false. Team and club matches are read either way.
                if (!Util.isWedstrijdzakenApp()) {
                    programMessage = navajo.getMessage("VolunteerActivity");
                    if (programMessage != null) {
                        for (Message itemMessage : programMessage.getElements()) {
                            ProgramItemVolunteerTask programItem = new ProgramItemVolunteerTask(((HasUnionId) dataOwner).getUnionId(), itemMessage);
                            add(programItem);
                        }
                    }
                }
                programMessage = navajo.getMessage("TeamMatch");
                if (programMessage != null) {
                    for (Message itemMessage : programMessage.getElements()) {
                        ProgramItemMatchTeam programItem = new ProgramItemMatchTeam(((HasUnionId) dataOwner).getUnionId(), itemMessage);
                        add(programItem);
                    }
                }

                programMessage = navajo.getMessage("ClubMatch");
                if (programMessage != null) {
                    for (Message itemMessage : programMessage.getElements()) {
                        ProgramItemMatchClub programItem = new ProgramItemMatchClub(((HasUnionId) dataOwner).getUnionId(), itemMessage);
                        add(programItem);
                    }
                }
                if (!Util.isWedstrijdzakenApp()) {
                    programMessage = navajo.getMessage("Training");
                    if (programMessage != null) {
                        for (Message itemMessage : programMessage.getElements()) {
                            add(new ProgramItemTraining(((HasUnionId) dataOwner).getUnionId(), itemMessage));
                        }
                    }
                }
                 if (!Util.isVoetbalnlApp()) {
                    programMessage = navajo.getMessage("OfficialBlackOutDay");
                    if (programMessage != null) {
                        for (Message itemMessage : programMessage.getElements()) {

                            add(new ProgramItemBlackOutDay(((HasUnionId) dataOwner).getUnionId(), itemMessage));
                        }
                    }
                }
                if (!Util.isWedstrijdzakenApp()) {
                    programMessage = navajo.getMessage("ClubEvent");
                    if (programMessage != null) {
                        for (Message itemMessage : programMessage.getElements()) {
                            ProgramItemClubEvent programItem = new ProgramItemClubEvent(((HasUnionId) dataOwner).getUnionId(), itemMessage);
                            add(programItem);
                        }
                    }
                }


            } catch (Exception e) {
                // A failure stops loading at the failing element. Outside production it is
                // rethrown wrapped; in production it is swallowed and the items added so far
                // remain.
                if (Config.DTAP != Config.Dtap.PRODUCTION) {
                    throw new RuntimeException("Exception in Program", e);
                }
            }
            // ProgramItem.compareTo puts the list in ascending timestamp order whatever the
            // message order above was. The sort also runs after a swallowed failure.
            Collections.sort(this);
        }
    }

    /**
     * For null this same instance is returned, so changing the result changes the original.
     * Otherwise only match items whose home team's sport description equals sportDesc are kept;
     * every other item type is dropped.
     */
    public Program filterBySportDesc(String sportDesc) {
        if (sportDesc == null) {
            return this;
        }
        Program filteredProgram = new Program();
        for (ProgramItem item : this) {
            if (item instanceof ProgramItemMatch && ((ProgramItemMatch) item).getHomeTeam().getSportDescription().equals(sportDesc)) {
                filteredProgram.add(item);
            }
        }
        return filteredProgram;
    }

    /**
     * Same shape as filterBySportDesc, but compares each match's pool using Pool.equals. Null
     * returns this instance, and non-match items are dropped.
     */
    public Program filterByPool(Pool p) {
        if (p == null) {
            return this;
        }

        Program filteredProgram = new Program();
        for (ProgramItem item : this) {
            if (item instanceof ProgramItemMatch && ((ProgramItemMatch) item).getPool().equals(p)) {
                filteredProgram.add(item);
            }
        }
        return filteredProgram;
    }

    /**
     * Each preference defaults to true when unset, so with no saved settings every item passes. An
     * item is hidden only when its own type's flag is false. Team and club matches have no flag
     * here and always pass. For example, with programShowTraining false and the rest unset, only
     * training items are removed.
     */
    public Program applyFilters(SharedPreferences sp) {
        boolean showTeamMemberMatches = sp.getBoolean("programShowTeamMemberMatch", true);
        boolean showSecretaryMatches = sp.getBoolean("programShowMatchSecretary", true);
        boolean showOfficialActivities = sp.getBoolean("programShowOfficial", true);
        boolean showVolunteerActivities = sp.getBoolean("programShowVolunteer", true);
        boolean showTrainings = sp.getBoolean("programShowTraining", true);
        boolean showOfficialBlackOutDay = sp.getBoolean("programShowOfficialBlackOut", true);
        boolean showClubEvent = sp.getBoolean("programShowClubEvent", true);


        Program filteredProgram = new Program();

        for (ProgramItem item : this) {
            // Each later step can only turn show from true to false, so a single false flag for
            // the item's type is enough to drop it.
            boolean show = showSecretaryMatches || !(item instanceof ProgramItemMatchSecretary);
            show = show && (showOfficialActivities || !(item instanceof ProgramItemMatchOfficial));
            show = show && (showTeamMemberMatches || !(item instanceof ProgramItemMatchTeamMember));
            show = show && (showVolunteerActivities || !(item instanceof ProgramItemVolunteerTask));
            show = show && (showTrainings || !(item instanceof ProgramItemTraining));
            show = show && (showOfficialBlackOutDay || !(item instanceof ProgramItemBlackOutDay));
            show = show && (showClubEvent || !(item instanceof ProgramItemClubEvent));
            if (show) {
                filteredProgram.add(item);
            }
        }

        return filteredProgram;
    }

    /**
     * This selector and the ones below each keep one item type, by instanceof, in list order. An
     * empty Program comes back when no item matches.
     */
    public Program officialItems() {
        Program officialProgram = new Program();

        for (ProgramItem item : this) {
            if (item instanceof ProgramItemMatchOfficial) {
                officialProgram.add(item);
            }
        }
        return officialProgram;
    }

    public Program secretaryItems() {
        Program secretaryProgram = new Program();

        for (ProgramItem item : this) {
            if (item instanceof ProgramItemMatchSecretary) {
                secretaryProgram.add(item);
            }
        }

        return secretaryProgram;
    }

    public Program trainingItems() {
        Program trainingProgram = new Program();

        for (ProgramItem item : this) {
            if (item instanceof ProgramItemTraining) {
                trainingProgram.add(item);
            }
        }

        return trainingProgram;
    }

    public Program officialBlackOutItems() {
        Program officialBlackOutProgram = new Program();

        for (ProgramItem item : this) {
            if (item instanceof ProgramItemBlackOutDay) {
                officialBlackOutProgram.add(item);
            }
        }

        return officialBlackOutProgram;
    }

    public Program teamMemberMatches() {
        Program prog = new Program();
        for (ProgramItem item : this) {
            if (item instanceof ProgramItemMatchTeamMember) {
                prog.add(item);
            }
        }

        return prog;
    }

    public Program volunteerItems() {
        Program volProg = new Program();

        for (ProgramItem item : this) {
            if (item instanceof ProgramItemVolunteerTask) {
                volProg.add(item);
            }
        }

        return volProg;
    }

    public Program clubEventItems() {
        Program volProg = new Program();

        for (ProgramItem item : this) {
            if (item instanceof ProgramItemClubEvent) {
                volProg.add(item);
            }
        }

        return volProg;
    }

    /**
     * Lists the distinct pools of team matches in order of first appearance, using Pool.equals.
     * Each item is compared with every pool already found.
     */
    public List<Pool> getPools() {
        List<Pool> poolList = new ArrayList<Pool>();

        for (ProgramItem item : this) {
            if (item instanceof ProgramItemMatchTeam) {
                boolean add = true;
                Iterator<Pool> iterator = poolList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equals(((ProgramItemMatchTeam) item).getPool())) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    poolList.add(((ProgramItemMatchTeam) item).getPool());
                }
            }
        }

        return poolList;
    }

    /**
     * Collects the distinct home-team sport descriptions of club matches only, in first-seen
     * order, with the same linear duplicate check as getPools.
     */
    public List<String> getSportDescriptions() {
        List<String> sportDescList = new ArrayList<String>();

        for (ProgramItem item : this) {
            if (item instanceof ProgramItemMatchClub) {
                boolean add = true;
                Iterator<String> iterator = sportDescList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equals(((ProgramItemMatchClub) item).getHomeTeam().getSportDescription())) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    sportDescList.add(((ProgramItemMatchClub) item).getHomeTeam().getSportDescription());
                }
            }
        }

        return sportDescList;
    }
}
