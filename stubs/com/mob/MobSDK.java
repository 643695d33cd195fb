// Stand-in for MobSDK (com.mob.MobSDK), the base of ShareSDK, which is only served through its
// maker's own build plugin. It keeps the application context it was started with.
package com.mob;

import android.content.Context;

public class MobSDK {

    private static Context context;

    private MobSDK() {
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        MobSDK.context = app != null ? app : context;
    }

    /** The context given to init, null before it. */
    public static Context getContext() {
        return context;
    }

    /**
     * The user's answer to the sign-in service's privacy policy. This stand-in sends nothing
     * anywhere, so there is nothing to hold back either way; done (may be null) runs once it is taken.
     */
    public static void submitPolicyGrantResult(boolean granted, Runnable done) {
        if (done != null) {
            done.run();
        }
    }
}
