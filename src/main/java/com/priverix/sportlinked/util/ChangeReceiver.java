/*
 * Single callback with no arguments, used to signal that something changed.
 */
package com.priverix.sportlinked.util;

public interface ChangeReceiver {
    void changed();
}
