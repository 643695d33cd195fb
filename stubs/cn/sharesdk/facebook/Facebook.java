// Stand-in for ShareSDK's Facebook sign-in platform (cn.sharesdk.facebook.Facebook); ShareSDK is only served
// through its maker's own build plugin. Its user info holds the id under "id" and the nickname
// under "name".
package cn.sharesdk.facebook;

import cn.sharesdk.framework.Platform;

public class Facebook extends Platform {

    public static final String NAME = "Facebook";

    public Facebook() {
        super(NAME, "id", "name");
    }
}
