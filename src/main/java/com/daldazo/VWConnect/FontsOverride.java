/*
 * Replaces one of Typeface's static font fields with a font loaded from an asset, using
 * reflection. Any exception is logged, and the field keeps its previous font.
 */
package com.daldazo.VWConnect;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public final class FontsOverride {

    // Sustituye la fuente estatica de Typeface (DEFAULT, DEFAULT_BOLD, MONOSPACE, SERIF...) por la del asset
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            // The target is null because the field is static, so later reads of that Typeface
            // field anywhere in the process get the asset font.
            field.set(null, font);
        } catch (Exception e) {
            Log.e("FontsOverride", "No se pudo cambiar la fuente " + staticTypefaceFieldName, e);
        }
    }
}
