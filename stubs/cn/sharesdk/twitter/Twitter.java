// Stand-in for ShareSDK's Twitter sign-in platform (cn.sharesdk.twitter.Twitter); ShareSDK is only served
// through its maker's own build plugin. Its user info holds the id under "id_str" and the nickname
// under "name".
package cn.sharesdk.twitter;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {

    public static final String NAME = "Twitter";

    public Twitter() {
        super(NAME, "id_str", "name");
    }
}
