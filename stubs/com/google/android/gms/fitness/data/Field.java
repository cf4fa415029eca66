// Stand-in for Google Fit's Field (play-services-fitness is not served): the one field used here.
package com.google.android.gms.fitness.data;

public class Field {

    public static final Field FIELD_CALORIES = new Field("calories");

    final String name;

    Field(String name) {
        this.name = name;
    }
}
