/*
 * Official match with function text, which stays empty until Program.loadFromNavajo sets the
 * comma-joined role descriptions matched from OfficialFunction entries.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class ProgramItemMatchOfficial extends ProgramItemMatch {

    private String function;

    public ProgramItemMatchOfficial(String unionId, Message message) {
        super(unionId, message);
        function = "";
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getFunction() {
        return function;
    }
}
