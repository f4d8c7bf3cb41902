/*
 * Contract for objects that Cache builds reflectively and fills from a Navajo document.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Navajo;

public interface Cacheable {

	void loadFromNavajo(Navajo navajo, DataOwner owner, Context context,
			boolean immediate);

}
