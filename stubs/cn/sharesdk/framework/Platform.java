// Stand-in for ShareSDK's sign-in platform (cn.sharesdk.framework.Platform); ShareSDK is only served
// through its maker's own build plugin. It reaches no network: the signed-in user is the one the Java
// system property hicamera.sharesdk.user names, as "id,nickname". authorize and showUser answer on a
// worker thread, as a network call would: onComplete (showUser's map holds the id and the nickname
// under the keys of the platform's user-info answer) or, when the property is unset or names another
// user than the one asked for, onError.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {

    private static final String USER_PROPERTY = "hicamera.sharesdk.user";
    private static final int AUTHORIZE = 1, USER_INFO = 2;

    private final String name;
    private final String idKey;
    private final String nicknameKey;
    private final PlatformDb db = new PlatformDb();
    private volatile PlatformActionListener listener;

    /** idKey null: the platform's user info carries no id (the id comes with the token). */
    protected Platform(String name, String idKey, String nicknameKey) {
        this.name = name;
        this.idKey = idKey;
        this.nicknameKey = nicknameKey;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public boolean isAuthValid() {
        return db.isValid();
    }

    /** Signs out: forgets the user and the token. There are no cookies to remove. */
    public void removeAccount(boolean removeCookie) {
        db.clear();
    }

    public void authorize() {
        signIn(null, AUTHORIZE);
    }

    /** account null: the signed-in user; otherwise that user, who must be the signed-in one. */
    public void showUser(String account) {
        signIn(account, USER_INFO);
    }

    private void signIn(final String account, final int action) {
        final PlatformActionListener l = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String user = System.getProperty(USER_PROPERTY, "").trim();
                int comma = user.indexOf(',');
                String id = (comma < 0 ? user : user.substring(0, comma)).trim();
                String nickname = comma < 0 ? "" : user.substring(comma + 1).trim();
                if (id.isEmpty()) {
                    if (l != null) {
                        l.onError(Platform.this, action, new IllegalStateException(
                                name + ": nobody signed in (system property " + USER_PROPERTY + "=id,nickname)"));
                    }
                    return;
                }
                if (account != null && !account.equals(id)) {
                    if (l != null) {
                        l.onError(Platform.this, action, new IllegalArgumentException(name + ": no user " + account));
                    }
                    return;
                }
                db.signIn(id, nickname);
                HashMap<String, Object> res = new HashMap<String, Object>();
                if (action == USER_INFO) {
                    if (idKey != null) {
                        res.put(idKey, id);
                    }
                    res.put(nicknameKey, nickname);
                }
                if (l != null) {
                    l.onComplete(Platform.this, action, res);
                }
            }
        }, "ShareSDK-" + name).start();
    }
}
