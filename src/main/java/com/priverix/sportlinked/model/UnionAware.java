/*
 * Marks an object that can report the ID of the union it belongs to.
 */
package com.priverix.sportlinked.model;

public interface UnionAware {
    String getUnionId();
}
