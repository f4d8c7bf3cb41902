/*
 * Exposes a numeric match id together with the union id.
 */
package com.priverix.sportlinked.model;

public interface HasMatchId extends HasUnionId {
    int getMatchId();
}
