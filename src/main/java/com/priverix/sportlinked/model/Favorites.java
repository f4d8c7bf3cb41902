/*
 * Parses the user's favorite teams, persons and clubs from a Navajo response into three lists, and
 * offers them combined as Favoritable items. loadFromNavajo must run before any getter, since the
 * lists stay null until then. Each load replaces them with fresh lists, and a null response leaves
 * them empty. Each element is built on its own, so a bad element is skipped without losing the
 * others.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.constants.Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Favorites implements Cacheable, Serializable {
	private static final long	serialVersionUID	= 2835032123144571031L;
	private List<Team>			favoriteTeams;
	private List<Person>		favoritePersons;

	private List<Club>			favoriteClubs;

	public Favorites() {
	}

	public List<Person> getFavoritePersons() {
		return favoritePersons;
	}

	public List<Team> getFavoriteTeams() {
		return favoriteTeams;
	}

	public List<Club> getFavoriteClubs() {
		return favoriteClubs;
	}

	/**
	 * Returns a new list ordered clubs, then persons, then teams; it throws NullPointerException
	 * if called before loadFromNavajo.
	 */
	public List<Favoritable> getFavoritables() {
		List<Favoritable> favoritables = new ArrayList<>();
		favoritables.addAll(favoriteClubs);
		favoritables.addAll(favoritePersons);
		favoritables.addAll(favoriteTeams);
		return favoritables;
	}

	@Override
	public void loadFromNavajo(Navajo navajo, DataOwner own, Context context, boolean refresh) {
		favoriteTeams = new ArrayList<>();
		favoritePersons = new ArrayList<>();
		favoriteClubs = new ArrayList<>();
		if (navajo != null) {
			Message favoriteTeamMessage = navajo.getMessage("FavoriteTeam");
			// An exception from reading the FavoriteTeam or FavoritePerson message itself, rather
			// than from one element, leaves the method with the later sections unread; only the
			// club section is guarded at this level.
			for (Message team : favoriteTeamMessage.getElements()) {
				try {
					// TeamId must parse as an integer; a non-numeric value skips only this team.
					Team favoriteTeam = new Team(team.getProperty("UnionId").getValue(), Integer.parseInt(team.getProperty("TeamId").getValue()), team.getProperty("ClubId").getValue(),
							team.getProperty("TeamName").getValue(), team.getProperty("SportDescription").getValue(), Person.readGenderFromMessage(team));
					this.favoriteTeams.add(favoriteTeam);
				} catch (Exception e) {
					if (Config.DTAP != Config.Dtap.PRODUCTION) {
						e.printStackTrace();
					}
				}
			}

			Message favoritePersonMessage = navajo.getMessage("FavoritePerson");
			for (Message person : favoritePersonMessage.getElements()) {
				try {
					Person p = new Person(person.getProperty("UnionId").getValue(), (person.getProperty("PersonId").getValue()), Person.readGenderFromMessage(person),
							person.getProperty("Initials").getValue(), person.getProperty("FirstName").getValue(), person.getProperty("Infix").getValue(),
							person.getProperty("LastName").getValue(), person.getProperty("AgeClassName").getValue());

					this.favoritePersons.add(p);
				} catch (Exception e) {
					if (Config.DTAP != Config.Dtap.PRODUCTION) {
						e.printStackTrace();
					}
				}
			}

			try {
				Message favoriteClubMessage = navajo.getMessage("FavoriteClub");
				for (Message club : favoriteClubMessage.getElements()) {
					try {
						Club c = new Club(club.getProperty("UnionId").getValue(), club.getProperty("ClubId").getValue(), club.getProperty("ClubName").getValue(),
								club.getProperty("City").getValue());
						this.favoriteClubs.add(c);
					} catch (Exception e) {
						if (Config.DTAP != Config.Dtap.PRODUCTION) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				// Prints in every build stage, unlike the per-element handlers.
				e.printStackTrace();
			}
		}
	}
}
