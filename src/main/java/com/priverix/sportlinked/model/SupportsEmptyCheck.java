/*
 * Lets a type report whether it holds no data.
 */
package com.priverix.sportlinked.model;

public interface SupportsEmptyCheck {

    boolean isEmpty();

}
