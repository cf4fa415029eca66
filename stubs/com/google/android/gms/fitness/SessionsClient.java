// Stand-in for Google Fit's SessionsClient (play-services-fitness is not served): every request fails.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SessionsClient {

    public Task<Void> insertSession(SessionInsertRequest request) {
        return Tasks.forException(new Exception("Google Fit is not available"));
    }
}
