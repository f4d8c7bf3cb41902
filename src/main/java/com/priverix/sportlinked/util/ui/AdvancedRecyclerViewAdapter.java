/*
 * Base RecyclerView adapter that lays out an optional filter row at the top, then content as
 * either a flat item list or titled sections, with ad rows mixed in at positions a subclass
 * supplies, and a single no-results row when no content counts. Each adapter position is mapped
 * back to content by peeling layers in order: drop the filter row, match or skip ad positions,
 * then walk the sections, where each non-empty section is one header plus its items. getItemCount
 * sets the flag that getItemViewType reads, so view types depend on the count having been computed
 * first.
 */
package com.priverix.sportlinked.util.ui;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.viewholder.AdViewHolder;
import com.priverix.sportlinked.viewholder.FilterViewHolder;
import com.priverix.sportlinked.viewholder.HeaderViewHolder;
import com.priverix.sportlinked.viewholder.NoResultsViewHolder;

import java.util.Arrays;
import java.util.List;

public abstract class AdvancedRecyclerViewAdapter<VH extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter {

    /**
     * Set as a side effect of getItemCount. While true, every position after the filter row
     * reports the no-results type.
     */
    private boolean showingNoResults;
    private boolean supportsSections;
    private boolean supportsFilters;
    private boolean supportsNoResults;

    public void setSupportsNoResults(boolean supportsNoResults) {
        this.supportsNoResults = supportsNoResults;
    }

    /**
     * Only passed through to ad rows when they are bound.
     */
    private boolean scrolling;

    /**
     * Default hooks that return null. A subclass overrides getSections when sections are enabled,
     * or getItems otherwise, and the counting and typing code throws if the hook in use still
     * returns null.
     */
    public List<RecyclerViewAdapterSection<T>> getSections() {
        return null;
    }

    public List<T> getItems() {
        return null;
    }

    /**
     * Null means no ads. Positions are counted after the filter row, and with sections enabled
     * they pass through toSectionAdPositions before use.
     */
    protected int[] getAdPositions() {
        return null;
    }

    public Ad getAd(int position) {
        return null;
    }

    public Fragment getAdFragment() {
        return null;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    /**
     * No-results support starts on and can be turned off with setSupportsNoResults.
     */
    public AdvancedRecyclerViewAdapter(boolean supportsSections, boolean supportsFilters) {
        this.supportsNoResults = true;
        this.supportsSections = supportsSections;
        this.supportsFilters = supportsFilters;
    }

    /**
     * Returns 0 for every content item by default. Overridden values must avoid the reserved
     * header, no-results, ad and filter types, because onCreateViewHolder checks those before
     * calling onCreateContentViewHolder.
     */
    public int getContentItemViewType(T item) {
        return 0;
    }

    public int getHeaderLayout() {
        return R.layout.list_item_header;
    }

    /**
     * A subclass that enables filters must override this method and onBindFilterViewHolder,
     * because the defaults throw when filters are on.
     */
    public int getFilterLayout() {
        if (supportsFilters)
            throw new RuntimeException("supportsFilters is true, but getFilterLayout() is not implemented");

        return -1;
    }

    public void onBindFilterViewHolder(RecyclerView.ViewHolder holder) {
        if (supportsFilters)
            throw new RuntimeException("supportsFilters is true, but onBindFilterViewHolder() is not implemented");
    }

    // adapt offset ad positions to sections
    private int[] toSectionAdPositions(int[] adPositions, List<RecyclerViewAdapterSection<T>> sections) {
        // Works on a copy, so the subclass's array is left as it is. Without sections the copy is
        // returned unchanged.
        int[] sectionAdPositions = Arrays.copyOf(adPositions, adPositions.length);

        if (sections == null)
            return sectionAdPositions;

        Arrays.sort(sectionAdPositions);

        for (int i = 0; i < adPositions.length; i ++)
            sectionAdPositions[i] = toSectionPosition(adPositions[i], i, sections);

        return sectionAdPositions;
    }

    // shifts a position by the number of section headers before it
    private int toSectionPosition(int position, int adposition, List<RecyclerViewAdapterSection<T>> sections) {
        // Sums the section item counts, allowing adposition earlier ads. The first section whose
        // running end reaches the position adds i + 1 headers. Example: sections of 3 and 2 items
        // with the first ad at 2 give 2 <= 3, so the ad moves to 3, after one header.
        int previousTotal = 0;

        for (int i = 0; i < sections.size(); i ++) {
            previousTotal += sections.get(i).getSectionItems().size();

            if (position <= previousTotal + adposition)
                return position + (i + 1);
        }

        // Past every section, the shift is the ad's index instead of a header count.
        return position + adposition;
    }

    @Override
    public final int getItemViewType(int position) {
        // The filter row is always adapter position 0. Later positions are moved down by one, so
        // the rest of the method works without the filter row.
        if (supportsFilters) {
            if (position == 0)
                return 314; // random viewType for filters

            --position;
        }

        // While the list is empty, the one remaining row is the no-results row, as getItemCount
        // reports.
        if (showingNoResults)
            return 1984;

        List<RecyclerViewAdapterSection<T>> sections = getSections();
        int[] adPositions = getAdPositions();

        if (supportsSections && adPositions != null)
            adPositions = toSectionAdPositions(adPositions, sections);

        // An exact match is an ad row. Otherwise the position is reduced by the number of ads
        // before it, so it indexes content again.
        if (adPositions != null) {
            for (int adPosition : adPositions) {
                if (position == adPosition)
                    return 42; // random number, because who doesn't like randomNumbers anymore
            }

            position = toAdjustedPosition(position, adPositions);
        }

        if (supportsSections) {
            if (sections == null)
                throw new RuntimeException("adapter supports sections, but getSections returns null. Did you implement getSections()");

            // Each non-empty section takes one header row followed by its items, and empty
            // sections add no rows. Example: sections of 2 and 3 items give a header at 0, items
            // at 1-2, a header at 3 and items at 4-6, so position 5 is item 1 of the second
            // section.
            int previousTotal = 0;

            for (RecyclerViewAdapterSection<T> section : sections) {
                List<T> sectionItems = section.getSectionItems();

                if (sectionItems.size() == 0)
                    continue;

                if (previousTotal == position)
                    return 1337;

                if (position < previousTotal + 1 + sectionItems.size())
                    return getContentItemViewType(sectionItems.get(position - (previousTotal + 1)));

                previousTotal = previousTotal + 1 + sectionItems.size();
            }

            // Reached only for a position past every section, where the base Adapter's type is
            // returned.
            return super.getItemViewType(position);
        } else {
            List<T> items = getItems();

            if (items == null)
                throw new RuntimeException("adapter doesn't support sections, only items, but getItems returns null. Did you implement getItems()");

            return getContentItemViewType(items.get(position));
        }
    }

    /**
     * Counts the ad positions below the given one and stops at the first that is not below it, so
     * the positions must be ascending. Example: ads at 2 and 5 turn position 7 into 5.
     */
    private int toAdjustedPosition(int position, int[] positions) {
        if (positions != null) {
            int occurences = 0;
            for (int adPosition : positions) {
                if (adPosition < position)
                    ++occurences;
                else
                    break;
            }

            position = position - occurences;
        }
        return position;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // Reserved types produce the built-in rows. Any other value is taken as a content type
        // from getContentItemViewType.
        switch (viewType) {
            case 1337:
                viewHolder = new HeaderViewHolder(parent, getHeaderLayout());
                break;
            case 1984:
                viewHolder = new NoResultsViewHolder(parent);
                break;
            case 42:
                viewHolder = new AdViewHolder(parent);
                break;
            case 314:
                viewHolder = new FilterViewHolder(parent, getFilterLayout());
                break;
            default:
                viewHolder = onCreateContentViewHolder(parent, viewType);
                break;
        }

        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The special holders are handled before any position adjustment, because they carry no
        // content item.
        if (holder instanceof NoResultsViewHolder)
            return;

        if (holder instanceof FilterViewHolder) {
            onBindFilterViewHolder(holder);
            return;
        }

        if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).fillWith(getAdFragment(), getAd(supportsFilters ? position - 1 : position), isScrolling());
            return;
        }

        if (supportsFilters)
            --position;

        List<RecyclerViewAdapterSection<T>> sections = getSections();
        int[] adPositions = getAdPositions();

        // Uses the same mapping as getItemViewType, so the bound item matches the type chosen for
        // this position.
        if (adPositions != null)
            position = toAdjustedPosition(position, supportsSections ? toSectionAdPositions(adPositions, sections) : adPositions);

        if (supportsSections) {
            int previousTotal = 0;

            for (RecyclerViewAdapterSection<T> section : sections) {
                List<T> sectionItems = section.getSectionItems();

                if (sectionItems.size() == 0)
                    continue;

                if (position == previousTotal) {
                    ((HeaderViewHolder) holder).fillWith(section.getTitle());
                    break;
                } else if (position < previousTotal + 1 + sectionItems.size()) {
                    onBindContentViewHolder((VH) holder, sectionItems.get(position - (previousTotal + 1)));
                    break;
                }

                previousTotal = previousTotal + 1 + sectionItems.size();
            }
        } else {
            onBindContentViewHolder((VH) holder, getItems().get(position));
        }
    }

    public abstract VH onCreateContentViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindContentViewHolder(VH holder, T item);

    /**
     * Override to return true to print the section and count logs to standard output.
     */
    public boolean isDebug() {
        return false;
    }

    @Override
    public final int getItemCount() {
        // Starts with the filter row, then adds one header plus the items of each non-empty
        // section, or else the flat item count.
        int itemCount = supportsFilters ? 1 : 0;

        if (supportsSections) {
            List<RecyclerViewAdapterSection<T>> sections = getSections();
            if(isDebug()) {
                System.out.println("got sections");
            }

            if (sections == null)
                throw new RuntimeException("adapter supports sections, but getSections returns null. Did you implement getSections()");

            for (RecyclerViewAdapterSection<T> section : sections) {
                List<T> sectionItems = section.getSectionItems();

                if (sectionItems.size() == 0)
                    continue;

                itemCount += sectionItems.size() + 1;
            }
            if(isDebug()) {
                System.out.println("count: " + itemCount);
            }
        } else {
            if (getItems() == null)
                throw new RuntimeException("adapter doesn't support sections, only items, but getItems returns null. Did you implement getItems()");

            itemCount += getItems().size();
        }

        // Each ad whose position is below the running total adds one row, so ads are checked in
        // array order against a growing count.
        int[] adPositions = getAdPositions();
        if (adPositions != null) {
            for (int adPosition : adPositions) {
                if (adPosition < itemCount)
                    itemCount += 1; // assuming ads are never on the last position of the list
            }
        }

        // No-results applies when only the filter row, or nothing, has been counted. One row is
        // added for it, so filters with no content give 2 rows.
        showingNoResults = supportsNoResults && itemCount == (supportsFilters ? 1 : 0);

        if (showingNoResults)
            return itemCount + 1; // for NoResultsViewHolder

        return itemCount;
    }

}
