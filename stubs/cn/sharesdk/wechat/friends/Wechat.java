// Stand-in for ShareSDK's Wechat sign-in platform (cn.sharesdk.wechat.friends.Wechat); ShareSDK is only served
// through its maker's own build plugin. Its user info holds the id under "unionid" and the nickname
// under "nickname".
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    public Wechat() {
        super(NAME, "unionid", "nickname");
    }
}
