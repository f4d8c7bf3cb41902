/*
 * Models the signed-in user as one of several subclasses and keeps a single process-wide instance
 * rebuilt from the GLOBAL shared preferences. The static setters write the login outcome to those
 * preferences and clear the cached instance. The next getUser call then decides the subclass from
 * the stored keys. The instance acts as owner for per-user cache entries: the getOrLoad methods
 * pass it to Cache, and fromServer starts the matching request.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.UserAsync;
import com.priverix.sportlinked.util.Util;

import java.io.Serializable;

/**
 * User class abstracting the real/person/backend/guest user.
 */
public abstract class User implements DataOwner, HasUnionId, Serializable {

    /**
     * Filled lazily by getUser and cleared by resetUser. Every setter clears it first so that a
     * user built from older preferences is not returned.
     */
    private static User currentUser;
    private static final long serialVersionUID = 4918322398020800913L;

    protected static final String BUNDLE_TAG = "user";

    protected String unionId;

    User(String unionId) {
        this.unionId = unionId;
    }

    /**
     * The checks run in a fixed order: the guest flag wins, then a non-empty personId, then a
     * non-empty clubId. A clubId equal to the unionId, as setBackendUser writes it, means a
     * backend login; any other clubId means a club login. With none of these set, the result is
     * null and nothing is cached, so the preferences are read again on the next call.
     */
    public static User getUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);

        if (currentUser == null) {
            if (prefs.getBoolean("guestUser", false)) {
                currentUser = new GuestUser();
            } else if (!Util.isEmpty(prefs.getString("personId", null))) {
                currentUser = Person.getPerson(prefs);
            } else if (!Util.isEmpty(prefs.getString("clubId", null))) {
                if (prefs.getString("clubId", null).equals(prefs.getString("unionId", null))) {
                    currentUser = new BackendUser(prefs.getString("unionId", null));
                } else {
                    currentUser = new ClubUser(prefs.getString("unionId", null), prefs.getString("clubId", null));
                }
            }
        }
        return currentUser;
    }

    public static void resetUser() {
        currentUser = null;
    }

    @Override
    public abstract String getCacheId();

    @Override
    public String getUnionId() {
        return unionId;
    }

    /**
     * Stored under the literal key user, which has the same value as BUNDLE_TAG.
     */
    public final Bundle asBundle() {
        Bundle args = new Bundle();
        args.putSerializable("user", this);
        return args;
    }

    /**
     * The loading dialog flag is fixed to false for this data.
     */
    public final void getOrLoadCompetitionData(Activity context, boolean forceRefresh, Async.CacheListener<CompetitionDataForUser> cacheListener) {
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForUser, context, forceRefresh, false, cacheListener, this);
    }

    public final void getOrLoadProgram(Context context, boolean useCache, boolean showDialog, Async.CacheListener<Program> cacheListener) {
        Cache.getOrLoad(Cache.CacheType.Program, context, useCache, showDialog, cacheListener, this);
    }

    /**
     * Guests get an immediate null result for Program and competition data, and a BackendUser also
     * gets null for competition data, so no request is made. Favorites is requested for every kind
     * of user, and other cache types do nothing.
     */
    @Override
    public void fromServer(Context context, Cache.CacheType cacheType, Async.WebserviceListener webserviceListener) {
        switch (cacheType) {
            case Favorites:
                UserAsync.getFavorites(context, this, webserviceListener);
                break;
            case Program:
                if (isGuest(context)) {
                    webserviceListener.onResult(null);
                    break;
                }
                UserAsync.getProgram(context, this, webserviceListener);
                break;
            case CompetitionDataForUser:
                if (isGuest(context)) {
                    webserviceListener.onResult(null);
                    break;
                }
                if (this instanceof BackendUser) {
                    webserviceListener.onResult(null);
                    break;

                }
                UserAsync.getCompetitionDataForUser(context, this, webserviceListener);
                break;
            default:
                break;
        }
    }

    public final void getOrLoadFavorites(Activity context, boolean forceRefresh, boolean showDialog, Async.CacheListener<Favorites> listener) {
        Cache.getOrLoad(Cache.CacheType.Favorites, context, forceRefresh, showDialog, listener, this);
    }

    /**
     * Only unionId is always written. personId, personInternalId and clubId are written only when
     * the response has a non-empty value, so a key the response lacks keeps whatever the
     * preferences held before. commit writes synchronously, so getUser sees the new values as soon
     * as this returns.
     */
    public static void setUser(Context context, Message loginResponse) {
        resetUser();
        SharedPreferences.Editor editor = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit();

        editor.putString("unionId", loginResponse.getProperty("UnionId").getValue());
        if ((loginResponse.getProperty("PersonId") != null) && !Util.isEmpty(loginResponse.getProperty("PersonId").getValue())) {
            editor.putString("personId", loginResponse.getProperty("PersonId").getValue());
        }
        if ((loginResponse.getProperty("PersonInternalId") != null) && !Util.isEmpty(loginResponse.getProperty("PersonInternalId").getValue())) {
            editor.putString("personInternalId", loginResponse.getProperty("PersonInternalId").getValue());
        }
        if ((loginResponse.getProperty("ClubId") != null) && !Util.isEmpty(loginResponse.getProperty("ClubId").getValue())) {
            editor.putString("clubId", loginResponse.getProperty("ClubId").getValue());
        }
        editor.putBoolean("guestUser", false);
        editor.commit();
    }

    /**
     * Writing null removes the key in SharedPreferences. A person who is not a ClubPerson
     * therefore leaves no clubId behind, and getUser takes the person branch as long as personId
     * is non-empty.
     */
    public static void setUser(Context context, Person person) {
        resetUser();
        SharedPreferences.Editor editor = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit();

        editor.putString("unionId", person.getUnionId());
        editor.putString("personId", person.getPersonId());
        editor.putString("personInternalId", person instanceof ClubPerson ? ((ClubPerson) person).getPersonInternalId() : null);
        editor.putString("clubId", person instanceof ClubPerson ? ((ClubPerson) person).getClubId() : null);
        editor.putBoolean("guestUser", false);
        editor.commit();
    }

    /**
     * Removes all IDs and sets the guest flag, which getUser checks before anything else.
     */
    public static void setGuestUser(Context context) {
        resetUser();
        SharedPreferences.Editor editor = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit();

        editor.putString("unionId", null);
        editor.putString("personId", null);
        editor.putString("personInternalId", null);
        editor.putString("clubId", null);
        editor.putBoolean("guestUser", true);
        editor.commit();
    }

    /**
     * Decided by the runtime type alone; the context is not used.
     */
    public boolean isGuest(Context context) {
        return this instanceof GuestUser;
    }

    /**
     * Stores the union ID as the club ID too; that equality is what makes getUser build a
     * BackendUser.
     */
    public static void setBackendUser(Context context, Message loginResponse) {
        resetUser();
        SharedPreferences.Editor editor = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit();

        editor.putString("unionId", loginResponse.getProperty("UnionId").getValue());
        editor.putString("personId", null);
        editor.putString("personInternalId", null);
        editor.putString("clubId", loginResponse.getProperty("UnionId").getValue());
        editor.putBoolean("guestUser", false);
        editor.commit();

    }

    /**
     * If the response's ClubId equals its UnionId, getUser will build a BackendUser rather than a
     * ClubUser.
     */
    public static void setClubUser(Context context, Message loginResponse) {
        resetUser();
        SharedPreferences.Editor editor = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit();

        editor.putString("unionId", loginResponse.getProperty("UnionId").getValue());
        editor.putString("personId", null);
        editor.putString("personInternalId", null);
        editor.putString("clubId", loginResponse.getProperty("ClubId").getValue());
        editor.putBoolean("guestUser", false);
        editor.commit();
    }

}
