// Stand-in for Google Fit's ConfigClient (play-services-fitness is not served): every request fails.
package com.google.android.gms.fitness;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigClient {

    public Task<Void> disableFit() {
        return Tasks.forException(new Exception("Google Fit is not available"));
    }
}
