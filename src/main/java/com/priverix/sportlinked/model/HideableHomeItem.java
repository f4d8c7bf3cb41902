/*
 * A home item that can be marked hidden and queried for it.
 */
package com.priverix.sportlinked.model;

public interface HideableHomeItem extends HomeItem {
	boolean isHidden();

	void hide();
}
