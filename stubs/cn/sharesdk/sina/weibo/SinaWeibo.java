// Stand-in for ShareSDK's SinaWeibo sign-in platform (cn.sharesdk.sina.weibo.SinaWeibo); ShareSDK is only served
// through its maker's own build plugin. Its user info holds the id under "idstr" and the nickname
// under "screen_name".
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

    public static final String NAME = "SinaWeibo";

    public SinaWeibo() {
        super(NAME, "idstr", "screen_name");
    }
}
