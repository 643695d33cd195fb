// Stand-in for BackgroundLibrary (com.noober.background), which is not served by any registry. The
// library lets layouts draw backgrounds from its own bl_* XML attributes; the app's layouts use none,
// so inject leaves the activity's layout inflation exactly as Android sets it up.
package com.noober.background;

import android.content.Context;

public class BackgroundLibrary {

    private BackgroundLibrary() {
    }

    /** Called before super.onCreate; nothing to install while no layout uses bl_* attributes. */
    public static void inject(Context context) {
    }
}
