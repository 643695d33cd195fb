// Stand-in for ShareSDK's per-platform sign-in store (cn.sharesdk.framework.PlatformDb); ShareSDK is
// only served through its maker's own build plugin. It holds the signed-in user's id, nickname and
// the access token made at sign-in, in memory, until Platform.removeAccount.
package cn.sharesdk.framework;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

public class PlatformDb {

    private static final String USER_ID = "userID", NICKNAME = "nickname", TOKEN = "token";

    private final HashMap<String, String> values = new HashMap<String, String>();

    PlatformDb() {
    }

    /** A stored value by key, null when there is none. */
    public synchronized String get(String key) {
        return values.get(key);
    }

    /** The access token of the signed-in user, null when nobody is signed in. */
    public synchronized String getToken() {
        return values.get(TOKEN);
    }

    /** Keeps the user; a new user gets a new token, the same user keeps theirs. */
    synchronized void signIn(String userId, String nickname) {
        values.put(TOKEN, tokenOf(userId));
        values.put(USER_ID, userId);
        values.put(NICKNAME, nickname);
    }

    /**
     * The token sign-in hands the user with this id. It is made from the id, so a platform's
     * server stand-in (QQ's) knows it without this db, whichever sandbox or process made it.
     */
    public static String tokenOf(String userId) {
        return UUID.nameUUIDFromBytes(userId.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    synchronized boolean isValid() {
        return values.get(TOKEN) != null;
    }

    synchronized void clear() {
        values.clear();
    }
}
