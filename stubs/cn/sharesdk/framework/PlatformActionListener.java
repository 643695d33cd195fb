// Stand-in for ShareSDK's result callback (cn.sharesdk.framework.PlatformActionListener); ShareSDK is
// only served through its maker's own build plugin. A Platform calls it from its own worker thread.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
