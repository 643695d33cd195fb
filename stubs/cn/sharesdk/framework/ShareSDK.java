// Stand-in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK); ShareSDK is only served
// through its maker's own build plugin. It hands out one Platform per name for the five sign-in
// platforms the app offers, null for any other name.
package cn.sharesdk.framework;

import android.app.Activity;

import java.util.HashMap;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

    private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

    private ShareSDK() {
    }

    /** Accepted; the stand-in keeps no user tags, so a platform's db has no "userTags". */
    public static void setEnableAuthTag(boolean enable) {
    }

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            if (Wechat.NAME.equals(name)) {
                platform = new Wechat();
            } else if (QQ.NAME.equals(name)) {
                platform = new QQ();
            } else if (SinaWeibo.NAME.equals(name)) {
                platform = new SinaWeibo();
            } else if (Facebook.NAME.equals(name)) {
                platform = new Facebook();
            } else if (Twitter.NAME.equals(name)) {
                platform = new Twitter();
            } else {
                return null;
            }
            platforms.put(name, platform);
        }
        return platform;
    }

    /** Accepted; a real sign-in page would open over this activity, the stand-in shows none. */
    public static void setActivity(Activity activity) {
    }
}
