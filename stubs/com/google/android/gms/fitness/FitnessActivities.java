// Stand-in for Google Fit's FitnessActivities (play-services-fitness is not served): the activity name used here.
package com.google.android.gms.fitness;

public class FitnessActivities {

    public static final String WEIGHTLIFTING = "weightlifting";
}
