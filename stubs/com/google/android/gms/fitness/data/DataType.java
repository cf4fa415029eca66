// Stand-in for Google Fit's DataType (play-services-fitness is not served): the one type used here.
package com.google.android.gms.fitness.data;

public class DataType {

    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended");

    final String name;

    DataType(String name) {
        this.name = name;
    }
}
