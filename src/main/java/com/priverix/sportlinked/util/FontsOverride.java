/*
 * Loads a font file from the app assets and uses reflection to write the resulting typeface into a
 * static Typeface field named by the caller. Later reads of that static field then get the asset
 * font.
 */
package com.priverix.sportlinked.util;

import android.content.Context;
import android.graphics.Typeface;

import com.priverix.sportlinked.constants.Config;

import java.lang.reflect.Field;

public final class FontsOverride {

    public static void setDefaultFont(Context context,
                                      String staticTypefaceFieldName, String fontAssetName) {
        final Typeface regular = Typeface.createFromAsset(context.getAssets(),
                fontAssetName);
        replaceFont(staticTypefaceFieldName, regular);
    }

    protected static void replaceFont(String staticTypefaceFieldName,
                                      Typeface newTypeface) {
        try {
            final Field staticField = Typeface.class
                    .getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            // The null receiver is what a static field write takes.
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException ex) {
            if (Config.DTAP != Config.Dtap.PRODUCTION) ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            if (Config.DTAP != Config.Dtap.PRODUCTION) ex.printStackTrace();
        }
    }
}
