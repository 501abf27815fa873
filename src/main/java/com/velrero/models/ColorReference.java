/*
 * Wraps a stored color entry holding an id, a packed RGB integer and a name, and converts that
 * integer into an Android color int.
 */
package com.velrero.models;

import android.graphics.Color;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("ColorReference")
public class ColorReference extends ParseObject {

    public static final String OBJECT_NAME = "ColorReference";
    public static final String FIELD_colorId = "ColorID";
    public static final String FIELD_RGBCode = "RGBCode";
    public static final String FIELD_colorName = "colorName";

    public ColorReference(){
        super();
    }

    public int getId() {
        return getInt(FIELD_colorId);
    }

    /**
     * Extracts the red, green and blue bytes and rebuilds an opaque color. For example, 0x336699
     * gives r=51, g=102 and b=153, with alpha 255.
     */
    public int getColorInt() {
        int rgbIntValue = getInt(FIELD_RGBCode);

        int r = (rgbIntValue & 0x00FF0000) >> 16;
        int g = (rgbIntValue & 0x0000FF00) >> 8;
        int b = rgbIntValue & 0x000000FF;
        return Color.rgb(r, g, b);
    }

    public String getName() {
        return getString(FIELD_colorName);
    }
}
