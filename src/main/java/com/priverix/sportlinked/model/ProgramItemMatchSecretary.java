/*
 * Marks matches read from SecretaryMatch, so Program can select or hide them by type.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class ProgramItemMatchSecretary extends ProgramItemMatch {

    public ProgramItemMatchSecretary(String unionId, Message message) {
        super(unionId, message);
    }


}
