/*
 * A list of MediaItems for a match, loaded from a Navajo response together with an upload
 * permission flag. After parsing, items that share an original image id are merged into one, and
 * the list is re-sorted by upload time. MediaSerializable wraps a Media instance.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Media extends ArrayList<MediaItem> implements Cacheable, Serializable  {
    
    /**
     * Public and mutable. It becomes true only when UploadAccess exists and its value is exactly
     * "true".
     */
    public boolean isAllowedToUpload = false;
        
    @Override
    public void loadFromNavajo (Navajo navajo, DataOwner owner, Context context, boolean showCommunicationErrors) {
        Message uploadAccess = navajo.getMessage("UploadAccess");
        if (uploadAccess != null) {
            isAllowedToUpload = uploadAccess.getProperty("IsAllowedToUpload").getValue().equals("true");
        }
        
        // Without a photos message the method returns before merging, so the list keeps its
        // earlier content.
        if (navajo.getMessage("MatchPhotos/MatchPhotos") == null)
            return;
        
        for (Message photoMessage :  navajo.getMessage("MatchPhotos/MatchPhotos").getElements()) {
            // A photo that fails to parse is printed and skipped, and the others are still added.
            try {
                add(new MediaItem(((Match)owner).getUnionId(), photoMessage));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        mergeDuplicates();
    }
    
    private void mergeDuplicates() {
        // Merge items sharing an original image: the smaller one supplies the thumb, the larger the full size
        Map<String,MediaItem> prunedMediaItems = new HashMap<String,MediaItem>();
        for (MediaItem item : this) {
            if (prunedMediaItems.containsKey(item.getOriginalImageId())) {
                MediaItem kept = prunedMediaItems.get(item.getOriginalImageId());
                // The first item seen for an id is kept. A later item that is shorter supplies the
                // thumbnail, otherwise it supplies the full size. For example, kept height 800 and
                // item height 200 means the item's thumb is used.
                if (kept.getHeight() > item.getHeight())
                    kept.setThumb(item.getThumb());
                else
                    kept.setFullSize(item.getFullSize());
            } else {
                prunedMediaItems.put(item.getOriginalImageId(), item);
            }
        }
        // HashMap order is arbitrary, so the list must be sorted after it is refilled.
        clear();
        addAll(prunedMediaItems.values());
        Collections.sort(this, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem item1, MediaItem item2) {
                return compareByUploadTimestamp(item1, item2);
            }
            
            public int compareByUploadTimestamp(MediaItem item1, MediaItem item2) {
                // Oldest first. Comparing directly avoids the overflow that subtracting two long
                // values cast to int could cause.
                return item1.getUploadTimestamp() < item2.getUploadTimestamp() ? -1
                        : item1.getUploadTimestamp() > item2.getUploadTimestamp() ? 1 : 0;
            }
        });
    }
    
    public static class MediaSerializable implements Serializable {
        private static final long serialVersionUID = 3454015621910221762L;
        private Media media;
        
        public MediaSerializable(Media media) {
            // Stores the reference to the Media instance as it is.
            this.media = media;
        }

        public Media getMedia () {
            return media;
        }
    }

}
