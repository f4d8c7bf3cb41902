/*
 * Fills the inherited match results either from a full Navajo response or from a Matches message
 * handed in directly. Both paths delegate to loadFromMessage.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

import java.io.Serializable;

public class OfficialMatches extends MatchResults implements Cacheable, Serializable {

    private static final long serialVersionUID = -6695352528386642046L;

    public OfficialMatches() {
    }

    @Override
    public void loadFromNavajo(Navajo n, DataOwner owner, Context context, boolean cached) {
        // Expects Official/Matches in the response. The union id comes from the owner, which must
        // implement HasUnionId.
        Message matches = n.getMessage("Official").getMessage("Matches");
        loadFromMessage(((HasUnionId) owner).getUnionId(), matches);
    }

    public OfficialMatches(String unionId, Message matches) {
        loadFromMessage(unionId, matches);
    }

}
