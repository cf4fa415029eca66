package com.lannera.point.util;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

/**
 * A FacebookCallback whose cancel and error cases do nothing, so callers override only onSuccess.
 */
public abstract class SimpleFacebookCallback<T> implements FacebookCallback<T> {

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException error) {
    }
}
