/*
 * Team-member match with function text, which stays empty until Program joins the
 * TeamMemberFunction descriptions whose team id matches either team.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class ProgramItemMatchTeamMember extends ProgramItemMatch {

    private String function;

    public ProgramItemMatchTeamMember(String unionId, Message message) {
        super(unionId, message);
        function = "";
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }
}
