/*
 * Builds one match event (type, period, team, players, offset and charge code) from a Navajo
 * message, resolving players and teams through DWFManager. It writes the event back as a Navajo
 * array element for saving or deleting, and it serializes the event to compact JSON and reads it
 * back. Events sort by period and then by offset, and the offset rules depend on the union. toJSON
 * stores players as indexes within the team and the team as an id, and fromJSON resolves them
 * against DWFManager's home team. So the same match must be loaded in DWFManager when reading, and
 * the JSON keys must keep toJSON's order.
 */
package com.priverix.sportlinked.dwf;

import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.constants.Period;
import com.priverix.sportlinked.model.HasUnionId;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberDWF;
import com.priverix.sportlinked.util.Util;

import java.io.IOException;
import java.io.Serializable;

public class DWFMatchEvent implements HasUnionId, Serializable, Comparable<DWFMatchEvent> {
	
  	private static final long serialVersionUID = 4487273647962963415L;

	/**
	 * The __id of a stored event, or null for an event not yet saved. It decides between Modify
	 * and Insert in toElement and whether toDeleteElement builds anything.
	 */
	private String mongoId;
	
	private TeamMember member;
	private TeamMember otherMember;
	private Team team;
	
	private MatchEvent matchEvent;
	private String eventDescription;
	private Period period;
	/**
	 * Kept as the raw string, which can be a plain number such as "45", a minutes:seconds value
	 * such as "12:30", or "-1". It stays null when the message carried none.
	 */
	private String offsetTime = null;
	private String timeOfEvent;
	
	private DWFChargeCode chargeCode;

	/**
	 * Passed to every Period lookup, and this object is handed to Util.isKNZB and Util.isNBB in
	 * compareTo.
	 */
	private String unionId;
	
	public DWFMatchEvent(String unionId, Message message, Team[] teams) {
		
		this.unionId = unionId;
		
		// The charge code properties are read from the event message itself.
		chargeCode = new DWFChargeCode(message);
		try {
			// When reading Description throws, the event falls back to the EventDescription
			// property.
			eventDescription = message.getProperty("Description").getValue();
		} catch(Exception e) {
			eventDescription = message.getProperty("EventDescription").getValue();
		} 
		
		if(message.getProperty("__id") != null) {
			mongoId = message.getProperty("__id").getValue();
		}
		
		String personId = message.getProperty("PersonId").getValue();
		// An empty PersonId or "-1" means the event has no player.
		if(!Util.isEmpty(personId) && !personId.equals("-1")) {
			member = DWFManager.findPlayer(personId, teams);
		}
		
		if(message.getProperty("TeamId") != null) {
			try {
				int teamId = Integer.parseInt(message.getProperty("TeamId").getValue());
				if(teamId != -1) {
					// Without a teams array, the team comes from DWFManager by whether the id
					// equals the home team id. With an array, the loop has no break, so the last
					// team with a matching id wins. A TeamId that does not parse leaves team null.
					if(teams == null) {
						team = DWFManager.getTeam(DWFManager.getHomeTeam().getTeamId() == teamId);
					} else {
						for (Team t : teams) {
							if(t.getTeamId() == teamId) {
								team = t;
							}
						}
					}
				}
			} catch (Exception e) { }
		}
		
		// An empty OffsetTime is treated like a missing one and leaves offsetTime null.
		if(message.getProperty("OffsetTime") != null && !Util.isEmpty(message.getProperty("OffsetTime").getValue())) {
			offsetTime = message.getProperty("OffsetTime").getValue();
		} 
		
		// Both flags default to true when DWFManager cannot answer, and they are only used to
		// decode the period below.
		boolean allowsPenalties = true, extraTime = true;
		try {
			allowsPenalties = DWFManager.allowsPenalties();
			extraTime = DWFManager.hasExtraTime();
		} catch (Exception e) {
			if(Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
		
		try {
			Property p = message.getProperty("Period");
			// A selection property carries its code in the selected option, and otherwise in its
			// own value. On any failure, period stays null.
			if(p.getType().equals("selection")) {
				period = Period.fromCode(unionId, Integer.parseInt(p.getSelected().getValue()), allowsPenalties, extraTime);
			} else {
				period = Period.fromCode(unionId, Integer.parseInt(p.getValue()), allowsPenalties, extraTime);
			}
		} catch(Exception e) {
			if(Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
		
		timeOfEvent = message.getProperty("TimeOfEvent").getValue();

		try {
			// TypeOfEvent is read the same way: from the selected option when the property has
			// selections, and from its plain value otherwise.
			if(message.getProperty("TypeOfEvent").getAllSelections().size() != 0) {
				matchEvent = MatchEvent.fromCode(Integer.parseInt(message.getProperty("TypeOfEvent").getSelected().getValue()));
			} else {
				matchEvent = MatchEvent.fromCode(Integer.parseInt(message.getProperty("TypeOfEvent").getValue()));
			}
		} catch (Exception e) {
			if(Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
		
		String otherPersonId = message.getProperty("OtherPersonId").getValue();
		if(!Util.isEmpty(otherPersonId)) {
			otherMember = DWFManager.findPlayer(otherPersonId, teams);
		}
		
	}
	
	/**
	 * Sets only the union id. fromJSON uses this constructor and fills the other fields
	 * afterwards.
	 */
	public DWFMatchEvent(HasUnionId unionHolder) {
		this.unionId = unionHolder.getUnionId();
	}
	
	@Override
	public String getUnionId() {
		return unionId;
	}

	public MatchEvent getMatchEvent() {
		return matchEvent;
	}
	
    public boolean isHome() {
    	// Requires a non-null team and a home team loaded in DWFManager.
    	return team.getTeamId() == DWFManager.getHomeTeam().getTeamId();
    }

	public void setChargeCode(DWFChargeCode chargeCode) {
		this.chargeCode = chargeCode;
	}

	public Period getPeriod() {
		return period;
	}

	public void setPeriod(Period period) {
		this.period = period;
	}
	
    public String offsetTimeForDisplay() {
		// Both null and "-1" display as an empty string.
		if(offsetTime != null && !offsetTime.equals("-1")) {
			return offsetTime;
		}
		return "";
    }
    
    public String getOffsetTimeString() {
    	return offsetTime;
    }
    
    public int getOffsetTime() {
    	// Returns -1 when offsetTime is null or not a plain integer. For example, "45" gives 45
    	// and "12:30" gives -1.
    	int offset = -1;
		try {
			offset = Integer.parseInt(offsetTime);
		} catch (NumberFormatException e) {}
    	
		return offset;
    }
	
	public String getMongoId() {
		return mongoId;
	}
	
	/**
	 * Returns null for an event without a mongoId, since there is no stored record to reference.
	 * Otherwise it builds an element flagged Delete, with Insert, Modify and Update all false.
	 */
	public Message toDeleteElement(NavajoFactory factory, Navajo out) {
		
		Message element = null;
		
		String mongoId = getMongoId();
		if(mongoId != null) {
			
			element = factory.createMessage(out, "MatchEvent", "array_element");
	        element.addProperty(factory.createProperty(out, "__id", "string", getMongoId(), 64, "", "out"));
	        element.addProperty(factory.createProperty(out, "Delete", "boolean", String.valueOf(true), 64, "", "out"));
	        element.addProperty(factory.createProperty(out, "Insert", "boolean", String.valueOf(false), 64, "", "out"));
	        element.addProperty(factory.createProperty(out, "Modify", "boolean", String.valueOf(false), 64, "", "out"));
	        element.addProperty(factory.createProperty(out, "Update", "boolean", String.valueOf(false), 64, "", "out"));
			
		}
		
		return element;
	}
	
	/**
	 * A missing member or team is sent as "-1", and an "m:s" offset as it came. With forSave, a
	 * stored event is flagged Modify with its __id and a new one is flagged Insert.
	 */
	public Message toElement(NavajoFactory factory, Navajo out, boolean forSave) {
		
		Message element = factory.createMessage(out, "MatchEvent", "array_element");
		
		if(member != null) {
	        element.addProperty(factory.createProperty(out, "PersonId", "string", member.getPersonId(), 10, "", "out"));
	        element.addProperty(factory.createProperty(out, "ShirtNumber", "integer", String.valueOf(member.getShirtNumber()), 10, "", "out"));
	        element.addProperty(factory.createProperty(out, "Name", "string", member.getFullName(false), 10, "", "out"));
	        // A member without a role is sent with RoleId "-1".
	        element.addProperty(factory.createProperty(out, "RoleId", "string", (member.getRole() == null ? "-1" : member.getRole().name()), 10, "", "out"));
		} else {
			element.addProperty(factory.createProperty(out, "PersonId", "string", "-1", 10, "", "out"));
		}
        
        if(team != null) {
	        // The team name comes from DWFManager's team for the same side, not from the team
	        // field.
	        element.addProperty(factory.createProperty(out, "TeamName", "string", DWFManager.getTeam(isHome()).getTeamName(), 10, "", "out"));
	        element.addProperty(factory.createProperty(out, "TeamId", "integer", String.valueOf(team.getTeamId()), 10, "", "out"));
        } else {
        	element.addProperty(factory.createProperty(out, "TeamId", "integer", "-1", 10, "", "out"));
        }

        // For example, "12:30" is sent unchanged, "45" stays "45", and a null offset becomes "-1"
        // through getOffsetTime.
        element.addProperty(factory.createProperty(out, "OffsetTime", "integer", (offsetTime != null && offsetTime.contains(":") ? offsetTime : String.valueOf(getOffsetTime())), 10, "", "out"));

        if(period != null) {
	        element.addProperty(factory.createProperty(out, "Period", "integer", String.valueOf(period.getSportlinkCode()), 10, "", "out"));
        }
        
		if(matchEvent != null) {
	        element.addProperty(factory.createProperty(out, "TypeOfEvent", "integer", String.valueOf(matchEvent.getSportlinkCode()), 10, "", "out"));
		}
		
		if(otherMember != null) {
	        element.addProperty(factory.createProperty(out, "OtherPersonId", "string", otherMember.getPersonId(), 10, "", "out"));
	        element.addProperty(factory.createProperty(out, "OtherPersonShirtNumber", "integer", String.valueOf(otherMember.getShirtNumber()), 10, "", "out"));
	        element.addProperty(factory.createProperty(out, "OtherPersonName", "string", otherMember.getFullName(false), 10, "", "out"));
	        element.addProperty(factory.createProperty(out, "OtherPersonPlayersPassChecked", "boolean", String.valueOf(true), 10, "", "out"));
		}
		
        element.addProperty(factory.createProperty(out, "EventDescription", "string", eventDescription, 10, "", "out"));
        
        if(chargeCode != null) {
	        element.addProperty(factory.createProperty(out, "ChargeCodeId", "string", chargeCode.getChargeCodeId(), 10, "", "out"));
	        element.addProperty(factory.createProperty(out, "ChargeCodeDesc", "string", chargeCode.getDescription(), 10, "", "out"));
        }
        
        if(forSave) {
        	
			String mongoId = getMongoId();
			if(mongoId != null) {
		        element.addProperty(factory.createProperty(out, "__id", "string", getMongoId(), 64, "", "out"));
				element.addProperty(factory.createProperty(out, "Modify", "boolean", String.valueOf(true), 64, "", "out"));
			} else {
		        element.addProperty(factory.createProperty(out, "Insert", "boolean", String.valueOf(true), 64, "", "out"));
			}
        }
        
        return element;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
        if(member != null) {
        	this.eventDescription = this.eventDescription.replace(member.getFullName(false), member.getTwitterName());
        }
        if(otherMember != null) {
        	this.eventDescription = this.eventDescription.replace(otherMember.getFullName(false), otherMember.getTwitterName());
        }
	}
	
	public TeamMember getMember() {
		return member;
	}

	public TeamMember getOtherMember() {
		return otherMember;
	}

	/**
	 * Returns only the code string of the charge code, or null when none is set.
	 */
	public String getChargeCode() {
		return (chargeCode == null ? null : chargeCode.getChargeCode());
	}

	public boolean isEmpty() {
		return Util.isEmpty(eventDescription);
	}
	
	
	
	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}

	public void setMember(TeamMember member) {
		this.member = member;
	}
    
	/**
	 * Stores the decimal form, for example 45 becomes "45", so getOffsetTime reads it back
	 * unchanged.
	 */
	public void setOffsetTime(int offset) {
		offsetTime = String.valueOf(offset);
	}
	
	public String toString() {
		return matchEvent + " -> " + (member==null?"no member":member.getFullName(false));
	}
	
	// Converts an offset of the form minutes:seconds into seconds.
	private int offsetSeconds() {
		
		// "12:30" gives 750 seconds, a value without exactly one colon gives 0, and "12:xx" gives
		// 720 because the failed seconds parse leaves 0. In "ab:30" the minutes parse fails first,
		// so the seconds are never read and the result is 0.
		int offsetsSeconds = 0;
		
        if(offsetTime != null) {
        	
        	String[] split = offsetTime.split(":");
        	if(split.length == 2) {
        		int offsetMinutes = 0;
        		try {
        			offsetMinutes = Integer.parseInt(split[0]);
        			offsetsSeconds = Integer.parseInt(split[1]);
        		} catch(NumberFormatException e) {}
        		
        		offsetsSeconds += offsetMinutes * 60;
        	}
        }

        return offsetsSeconds;
	}
	
	@Override
	public int compareTo(DWFMatchEvent another) {

		int result = 0;

		// Events in different periods are ordered by Period.compare alone, and offsets only break
		// ties within a period.
		int compare = Period.compare(period, another.period);

		if(compare == 0) {
			
			// When Util.isKNZB holds for this event and either offset uses the minutes:seconds
			// form, larger seconds sort first. For example, 750 against 720 gives -1, so this
			// event comes first.
			if(Util.isKNZB(this) && (offsetTime != null && offsetTime.contains(":") || another.offsetTime != null && another.offsetTime.contains(":"))) {

				int offsetSeconds = offsetSeconds();
				int compareOffsetSeconds = another.offsetSeconds();
								
				if(offsetSeconds != compareOffsetSeconds) {
					result = (offsetSeconds < compareOffsetSeconds ? 1 : -1);
				}
				
			} else if(Util.isNBB(this) && (offsetTime != null && offsetTime.contains(":") || another.offsetTime != null && another.offsetTime.contains(":"))) {

				int offsetSeconds = offsetSeconds();
				int compareOffsetSeconds = another.offsetSeconds();
								
				if(offsetSeconds != compareOffsetSeconds) {
					result = (offsetSeconds > compareOffsetSeconds ? 1 : -1);
				}
				
			} else {
				
				// Otherwise plain integer offsets sort ascending, and a non-numeric offset counts
				// as -1, so it sorts before every non-negative one.
				int offsetTime = getOffsetTime();
				int compareOffsetTime = another.getOffsetTime();
				
				if(offsetTime != compareOffsetTime) {
					result = (offsetTime < compareOffsetTime ? -1 : 1);
				}
				
			}

		} else {
			result = compare;
		}
		
		return result;
	}

	public void setOtherMember(TeamMember otherMember) {
		this.otherMember = otherMember;
	}

	public void setMatchEvent(MatchEvent matchEvent) {
		this.matchEvent = matchEvent;
	}

	/**
	 * True unless the period is among those returned by Period.getAllPeriods(unionId, true,
	 * false). An empty list also gives true.
	 */
	public boolean isExtraTime() {
		
		boolean extra = true;
		for (Period period : Period.getAllPeriods(unionId, true, false)) {
			if(this.period == period) {
				extra = false;
				break;
			} else {
				extra = true;
			}
		}
		return extra;
	}
	
	public Bundle asBundle() {
		Bundle b = new Bundle();
		// The event is stored whole, under the key "dwfMatchEvent", so it can be passed in an
		// Android Bundle.
		b.putSerializable("dwfMatchEvent", this);
		return b;
	}
	
	
	public String getEventDescription() {
		return eventDescription;
	}


	
	
	public boolean isIncomplete() {
		
		// An event is incomplete without a type or a period, or when it has neither a player nor a
		// team, unless it is END_OF_MATCH. So an END_OF_MATCH with no team still counts as
		// complete.
		return (
			
			getMatchEvent() == null || 
			getPeriod() == null || 
			(
				getMember() == null && getTeam() == null &&
				getMatchEvent() != MatchEvent.END_OF_MATCH
			)

		);
		
	}
	
	
    /**
     * Writes only the fields that are set, in a fixed order that fromJSON depends on. Period and
     * event type are written as their Sportlink codes, the team as its id, and players as their
     * original index. The players must therefore be TeamMemberDWF instances.
     */
    public void toJSON(JsonWriter writer) throws IOException {
    	writer.beginObject();
    	
    	if(eventDescription != null) {
        	writer.name("eventDescription");
        	writer.value(eventDescription);
    	}
    	
    	if(offsetTime != null) {
        	writer.name("offsetTime");
        	writer.value(offsetTime);
    	}
    	
    	if(timeOfEvent != null) {
        	writer.name("timeOfEvent");
        	writer.value(timeOfEvent);
    	}
    	
    	if(period != null) {
        	writer.name("period");
        	writer.value(period.getSportlinkCode());
    	}
    	
    	if(chargeCode != null) {
        	writer.name("chargeCode");
        	chargeCode.toJSON(writer);
    	}
    	
    	if(matchEvent != null) {
	    	writer.name("matchEvent");
	    	writer.value(matchEvent.getSportlinkCode());
    	}
    	
    	if(team != null) {
	    	writer.name("team");
	    	writer.value(team.getTeamId());
    	}
    	
    	if(member != null) {
	    	writer.name("member");
	    	writer.value(((TeamMemberDWF)member).getOriginalIndex());
    	}
    	
    	if(otherMember != null) {
			writer.name("otherMember");
			writer.value(((TeamMemberDWF)otherMember).getOriginalIndex());
    	}
    	
    	writer.endObject();
    }    
    
    /**
     * Reads keys in toJSON's order, each one optional, and returns as soon as the object ends. A
     * key out of that order is not matched and drops the read into the skip branch below.
     */
    public static DWFMatchEvent fromJSON(JsonReader reader, HasUnionId holder) throws IOException {
    	
    	DWFMatchEvent matchEvent = new DWFMatchEvent(holder);
    	
    	reader.beginObject();
    	
    	String name = reader.nextName();
    	
    	if(name.equals("eventDescription")) {
        	matchEvent.eventDescription = reader.nextString();
        	if(reader.peek() == JsonToken.END_OBJECT) {
        		reader.endObject();
        		return matchEvent;
        	} else {
        		name = reader.nextName();
        	}
    	}
    	
    	if(name.equals("offsetTime")) {
        	matchEvent.offsetTime = reader.nextString();
        	if(reader.peek() == JsonToken.END_OBJECT) {
        		reader.endObject();
        		return matchEvent;
        	} else {
        		name = reader.nextName();
        	}
    	}
    	
    	if(name.equals("timeOfEvent")) {
        	matchEvent.timeOfEvent = reader.nextString();
        	if(reader.peek() == JsonToken.END_OBJECT) {
        		reader.endObject();
        		return matchEvent;
        	} else {
        		name = reader.nextName();
        	}
    	}
    	
    	if(name.equals("period")) {
        	// The period is decoded with both flags true, regardless of DWFManager's settings for
        	// the match.
        	matchEvent.period = Period.fromCode(holder.getUnionId(), reader.nextInt(), true, true);
        	if(reader.peek() == JsonToken.END_OBJECT) {
        		reader.endObject();
        		return matchEvent;
        	} else {
        		name = reader.nextName();
        	}
    	}
    	
    	if(name.equals("chargeCode")) {
        	matchEvent.chargeCode = DWFChargeCode.fromJSON(reader);
        	if(reader.peek() == JsonToken.END_OBJECT) {
        		reader.endObject();
        		return matchEvent;
        	} else {
        		name = reader.nextName();
        	}
    	}
    	
    	if(name.equals("matchEvent")) {
        	matchEvent.matchEvent = MatchEvent.fromCode(reader.nextInt());
        	if(reader.peek() == JsonToken.END_OBJECT) {
        		reader.endObject();
        		return matchEvent;
        	} else {
        		name = reader.nextName();
        	}
    	}
    	
    	if(name.equals("team")) {
        	// As in the message constructor, the stored id only picks the home or away team from
        	// DWFManager.
        	matchEvent.team = DWFManager.getTeam(DWFManager.getHomeTeam().getTeamId() == reader.nextInt());
        	if(reader.peek() == JsonToken.END_OBJECT) {
        		reader.endObject();
        		return matchEvent;
        	} else {
        		name = reader.nextName();
        	}
        	
        	if(name.equals("member")) {
        		// Players are looked up by index within the restored team, so the team must list
        		// its members in the order used when they were written.
        		matchEvent.member = matchEvent.team.getMember(reader.nextInt());
            	if(reader.peek() == JsonToken.END_OBJECT) {
            		reader.endObject();
            		return matchEvent;
            	} else {
            		name = reader.nextName();
            	}
        	}

        	if(name.equals("otherMember")) {
        		// The other player is looked up in the same team as the member.
        		matchEvent.otherMember = matchEvent.team.getMember(reader.nextInt());
        	}

    	} else {
    		// Without a team, members cannot be looked up by index, so their values are skipped.
    		reader.skipValue();
    		while(reader.hasNext()) {
    			reader.nextName();
    			reader.skipValue();
    		}
    	}
    	
    	reader.endObject();
    	
    	return matchEvent;
    }

	
	
}
