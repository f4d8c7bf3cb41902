/*
 * Marks matches read from TeamMatch; Program's getPools collects pools only from these.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class ProgramItemMatchTeam extends ProgramItemMatch {

    public ProgramItemMatchTeam(String unionId, Message message) {
        super(unionId, message);
    }

}
