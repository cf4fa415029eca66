// Stand-in for Google Fit's Session (play-services-fitness is not served): the app only keeps a field of this type.
package com.google.android.gms.fitness.data;

public class Session {
}
