/*
 * Turns any Person into a UnionOfficial with the same union and person IDs; the private
 * constructor leaves from as the only way to create one.
 */
package com.priverix.sportlinked.model;

public class UnionOfficial extends Person {

    private UnionOfficial(String unionId, String personId) {
        super(unionId, personId);
    }

    public static UnionOfficial from(Person par) {
        return new UnionOfficial(par.getUnionId(), par.getPersonId());
    }
}
