/*
 * Collects the violations of one team from a Navajo reply and renders them as a single text for
 * the user.
 */
package com.priverix.sportlinked.dwf;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.util.Util;

import java.util.ArrayList;

public class DWFViolations extends ArrayList<DWFViolation> {

    private static final long serialVersionUID = 6501562021981872765L;
    private String teamName;

    /**
     * A null message, or one without MatchFormViolations, leaves the list empty. Otherwise only
     * elements whose TeamId parses to teamId are kept, and a non-numeric TeamId throws
     * NumberFormatException.
     */
    public DWFViolations(Message message, int teamId, String teamName) {
        this.teamName = teamName;
        if (message == null || message.getMessage("MatchFormViolations") == null) {
            return;
        }

        for (Message violation : message.getMessage("MatchFormViolations").getElements()) {
            if (Integer.parseInt(violation.getProperty("TeamId").getValue()) == teamId) {
                this.add(new DWFViolation(violation));
            }
        }

    }

    /**
     * noMessage is a format string that receives the team name and then the bullet list. Each
     * violation adds two newlines, a bullet and the name, taken from DWFManager.findPlayer or else
     * the quoted stored name. Then come ": " and the remarks, with a non-empty status in brackets,
     * so remarks R and status S give "Name: R(S)". An empty list passes an empty string.
     */
    public String toUserFriendlyMessage(String noMessage) {

        StringBuffer buffer = new StringBuffer();
        for (DWFViolation violation : this) {
            buffer.append("\n\n\u2022 ");
            TeamMember teamMember = DWFManager.findPlayer(violation.getPersonId(), null);

            if (teamMember != null) {
                buffer.append(teamMember.getFullName(false));
            } else {
                buffer.append(violation.getFullName());
            }
            buffer.append(": " + violation.getRemarks()+ (Util.isEmpty(violation.getStatusId())?
                    "" : "(" + violation.getStatusId() + ")"));
        }

        return String.format(noMessage, teamName, buffer.toString());
    }
}
