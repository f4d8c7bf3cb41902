/*
 * Describes one titled group of items that an adapter can show as a section.
 */
package com.priverix.sportlinked.util.ui;

import java.util.List;

public interface RecyclerViewAdapterSection<T> {

    List<T> getSectionItems();

    String getTitle();
}
