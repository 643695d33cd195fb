// Stand-in for ShareSDK's QQ sign-in platform (cn.sharesdk.tencent.qq.QQ); ShareSDK is only served
// through its maker's own build plugin. Its user info holds only the nickname, under "nickname";
// the app asks for the id with the platform db's token.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {

    public static final String NAME = "QQ";

    public QQ() {
        super(NAME, null, "nickname");
    }
}
