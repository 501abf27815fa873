/*
 * Maps unit ids to string resource ids and converts weight, length and temperature between a base
 * unit (kilograms, centimetres, Celsius) and one other unit. It also rounds or formats results for
 * display and converts dp to pixels. Each quantity uses id 0 for its base unit and 1 for the
 * other, and every text getter returns the base unit's string for any id but 1.
 */
package com.velrero.utility;

import android.content.Context;
import android.util.TypedValue;

import com.velrero.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class UnitsUtils {
    
    private static final float K_KG_LB = 2.205f; // 1.0kg ~ 2.2046 LB
    private static final float K_CM_IN = 0.39370078f; // 1.0cm ~ 0.3937 IN
    
    /**
     * The three id pairs share the values 0 and 1, so the same int means kilograms, centimetres or
     * Celsius depending on which method receives it.
     */
    private static final int UNIT_WEIGHT_KG = 0;
    private static final int UNIT_WEIGHT_LB = 1;
    private static final int UNIT_LENGTH_CM = 0;
    private static final int UNIT_LENGTH_IN = 1;
    private static final int UNIT_TEMP_C = 0;
    private static final int UNIT_TEMP_F = 1;
    
    /**
     * Returns a string resource id, not text; callers resolve it through Resources.
     */
    public static int getUnitWeightText(int enumUnit) {
        int stringResId = R.string.units_kilogram;
        switch (enumUnit) {
        case UNIT_WEIGHT_LB:
            stringResId = R.string.units_pound;
            break;
        default:
            break;
        }
        return stringResId;
    }
    
    public static int getUnitWeightShortText(int enumUnit) {
        int stringResId = R.string.units_kilogram_short;
        switch (enumUnit) {
        case UNIT_WEIGHT_LB:
            stringResId = R.string.units_pound_short;
            break;
        default:
            break;
        }
        return stringResId;
    }
    
    public static int getUnitLengthText(int enumUnit) {
        int stringResId = R.string.units_centimeter;
        switch (enumUnit) {
        case UNIT_LENGTH_IN:
            stringResId = R.string.units_inches;
            break;
        default:
            break;
        }
        return stringResId;
    }
    
    public static int getUnitLengthShortText(int enumUnit) {
        int stringResId = R.string.units_centimeter_short;
        switch (enumUnit) {
        case UNIT_LENGTH_IN:
            stringResId = R.string.units_inches_short;
            break;
        default:
            break;
        }
        return stringResId;
    }
    
    public static int getUnitTemperatureText(int enumUnit) {
        int stringResId = R.string.units_celsius;
        switch (enumUnit) {
        case UNIT_TEMP_F:
            stringResId = R.string.units_fahrenheit;
            break;
        default:
            break;
        }
        return stringResId;
    }
    
    public static int getUnitTemperatureShortText(int enumUnit) {
        int stringResId = R.string.units_celsius_short;
        switch (enumUnit) {
        case UNIT_TEMP_F:
            stringResId = R.string.units_fahrenheit_short;
            break;
        default:
            break;
        }
        return stringResId;
    }
    
    public static double convertWeightFromBaseUnits(double value, int toUnitId) {
        // Zero is returned before the target id is looked at, whatever that id is.
        if (value == 0.0) {
            return 0.0;
        }
        
        switch (toUnitId) {
        case UNIT_WEIGHT_KG:
            return value;
            
        case UNIT_WEIGHT_LB:
            // With the 2.205 factor, 10 kg converts to 22.05 lb.
            return value * K_KG_LB;
            
        default:
            return value / K_KG_LB;
        }
    }
    
    public static double convertWeightToBaseUnits(double value, int fromUnitId) {
        switch (fromUnitId) {
        case UNIT_WEIGHT_KG:
            return value;
            
        case UNIT_WEIGHT_LB:
            // 22.05 lb divided by 2.205 gives back 10 kg.
            return value / K_KG_LB;
            
        default:
            return value * K_KG_LB;
        }
    }
    
    public static double convertLengthFromBaseUnits(double value, int toUnitId) {
        switch (toUnitId) {
        case UNIT_LENGTH_CM:
            return value;
            
        case UNIT_LENGTH_IN:
            // 100 cm gives 39.37 in, and convertLengthToBaseUnits divides by the same 0.3937, so
            // 39.37 in returns 100 cm.
            return value * 0.3937;
            
        default:
            return value / 0.3937;
        }
    }
    
    public static double convertLengthToBaseUnits(double value, int fromUnitId) {
        switch (fromUnitId) {
        case UNIT_LENGTH_CM:
            return value;
            
        case UNIT_LENGTH_IN:
            return value / 0.3937;
            
        default:
            return value * 0.3937;
        }
    }
    
    public static double convertTemperatureFromBaseUnits(double value, int toUnitId) {
        switch (toUnitId) {
        case UNIT_TEMP_C:
            return value;
            
        case UNIT_TEMP_F:
            // 100 C gives 100 * 9 / 5 + 32 = 212 F, and convertTemperatureToBaseUnits maps 212 F
            // back to (212 - 32) * 5 / 9 = 100 C.
            return (value * 9 / 5) + 32;
            
        default:
            return (value - 32) * 5 / 9;
        }
    }
    
    public static double convertTemperatureToBaseUnits(double value, int fromUnitId) {
        switch (fromUnitId) {
        case UNIT_TEMP_C:
            return value;
            
        case UNIT_TEMP_F:
            return (value - 32) * 5 / 9;
            
        default:
            return (value * 9 / 5) + 32;
        }
    }
    
    /**
     * Truncates through roundDown2 instead of rounding: 2.999 gives 2.99.
     */
    public static double roundValue(double value) {
        return roundDown2(value);
    }
    
    /**
     * Truncates to two decimal places
     */
    public static double roundDown2(double d) {
        // Binary error is rounded off at nine places first (8.7 * 100 is 869.999...), then the
        // long cast truncates toward zero: 2.349 gives 2.34 and -2.349 gives -2.34.
        return (long)(Math.round(d * 1e9) / 1e7) / 100.0;
    }
    
    public static String roundValueToString(double value) {
        String roundedString = String.valueOf(roundValue(value));
        // String.valueOf writes a fraction digit even for whole numbers, so trailing zeros and
        // then a bare dot are stripped: 4.0 becomes "4.0", then "4.", then "4", while 2.5 stays
        // "2.5".
        if (roundedString.indexOf(".") >= 0) {
            roundedString = roundedString.replaceAll("0*$", "");
            roundedString = roundedString.replaceAll("\\.$", "");
        }
        return roundedString;
    }
    
    /**
     * Rounds to at most one decimal place
     */
    public static double roundValue1(double value) {
        // Locale.US fixes '.' as the decimal separator so Double.valueOf can parse the text. "#.#"
        // keeps at most one fraction digit, rounding half-even, so 2.25 gives 2.2.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        DecimalFormat decimalFormat = (DecimalFormat)numberFormat;
        decimalFormat.applyPattern("#.#");
        
        return Double.valueOf(decimalFormat.format(value));
    }
    
    public static String roundValueToString1(double value) {
        String roundedString = String.valueOf(roundValue1(value));
        // Same stripping as roundValueToString: 3.0 becomes "3".
        if (roundedString.indexOf(".") >= 0) {
            roundedString = roundedString.replaceAll("0*$", "");
            roundedString = roundedString.replaceAll("\\.$", "");
        }
        return roundedString;
    }
    
    /**
     * Rounds to the nearest integer
     */
    public static int roundValue2(double value) {
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
        return (int)Math.round(value);
    }
    
    /**
     * Rounds to at most three decimal places; trailing zeros are dropped
     * 
     */
    public static double roundValueTo3(double value) {
        // Locale.US again keeps '.' parseable; 1.23456 gives 1.235 and 2.5 stays 2.5.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        DecimalFormat decimalFormat = (DecimalFormat)numberFormat;
        decimalFormat.applyPattern("#.###");
        
        return Double.valueOf(decimalFormat.format(value));
    }
    
    public static String roundValueForStatistic(double value) {
        // Truncation runs twice, the second time with no further change: 12.349 gives "12.34".
        return roundValueToString(roundValue(value));
    }
    
    public static float convertDpToPx(final Context ctx, final int dp) {
        // Multiplies dp by the display density: 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }
    
}
