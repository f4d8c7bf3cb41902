/*
 * Marks matches read from ClubMatch; Program collects its sport descriptions only from these.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class ProgramItemMatchClub extends ProgramItemMatch {

    public ProgramItemMatchClub(String unionId, Message message) {
        super(unionId, message);
    }
}
