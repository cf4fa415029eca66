package com.lannera.point.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The database keeps weights in kg, distances in km and body measures in cm. from turns a stored
 * value into the unit chosen in the settings, to turns an entered value back into the stored unit.
 */
public class UnitConverter {

    private static final double ST_PER_KG = 0.157473044;
    private static final double LB_PER_KG = 2.20462262;
    private static final double MI_PER_KM = 0.621371192;
    private static final double IN_PER_CM = 0.393700787;

    private final SharedPreferences prefs;

    public UnitConverter(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public float from(float value, String baseUnit) {
        return (float) from((double) value, baseUnit);
    }

    public double from(double value, String baseUnit) {
        return value * getFactor(baseUnit);
    }

    public float to(float value, String baseUnit) {
        return (float) (value / getFactor(baseUnit));
    }

    /**
     * Chosen units per base unit ("kg", "km" or "cm"). Weight is checked kg, stone, lb, each
     * defaulting to true, the same order the screens use for the unit labels.
     */
    private double getFactor(String baseUnit) {
        if (baseUnit.equals("kg")) {
            if (prefs.getBoolean("UNITS_WEIGHT_KG", true)) {
                return 1;
            }
            return prefs.getBoolean("UNITS_WEIGHT_ST", true) ? ST_PER_KG : LB_PER_KG;
        }
        if (baseUnit.equals("km")) {
            return prefs.getBoolean("UNITS_DISTANCE_KM", true) ? 1 : MI_PER_KM;
        }
        return prefs.getBoolean("UNITS_HEIGHT_CM", true) ? 1 : IN_PER_CM;
    }
}
