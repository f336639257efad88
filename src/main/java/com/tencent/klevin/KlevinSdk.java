/*
 * Process-wide singleton that holds the application context: init stores it and getContext returns
 * it, null until init has run.
 */
package com.tencent.klevin;

import android.content.Context;

public class KlevinSdk {
    private static final KlevinSdk INSTANCE = new KlevinSdk();
    private Context context;

    public static KlevinSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
