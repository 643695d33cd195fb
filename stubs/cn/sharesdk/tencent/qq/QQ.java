// Stand-in for ShareSDK's QQ sign-in platform (cn.sharesdk.tencent.qq.QQ); ShareSDK is only served
// through its maker's own build plugin. Its user info holds only the nickname, under "nickname";
// the app asks for the id with the platform db's token at QQ's oauth2.0/me, under the base the Java
// system property hicamera.qq names. The stand-in answers that on 127.0.0.1, at the property's port,
// once a QQ platform is made: the signed-in user's id as openid and unionid for their token, QQ's
// error for any other, both as QQ writes them (callback( {...} );).
package cn.sharesdk.tencent.qq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import sim.server.AccountServer;

public class QQ extends Platform {

    public static final String NAME = "QQ";

    private static HttpServer me;

    public QQ() {
        super(NAME, null, "nickname");
        serveMe();
    }

    private static synchronized void serveMe() {
        String base = System.getProperty("hicamera.qq");
        try {
            int port = base == null ? -1 : new URL(base).getPort();
            if (me != null || port < 0) {
                return;
            }
            me = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            return; // served by another sandbox of this JVM (the token does not depend on it), or not here
        }
        me.createContext("/oauth2.0/me", QQ::me);
        me.start();
    }

    private static void me(HttpExchange ex) throws IOException {
        String token = AccountServer.parse(ex.getRequestURI().getRawQuery()).get("access_token");
        String id = System.getProperty("hicamera.sharesdk.user", "").split(",", 2)[0].trim();
        String json = !id.isEmpty() && PlatformDb.tokenOf(id).equals(token)
                ? "{\"openid\":" + JSONObject.quote(id) + ",\"unionid\":" + JSONObject.quote(id) + "}"
                : "{\"error\":100016,\"error_description\":\"access token check failed\"}";
        byte[] out = ("callback( " + json + " );\n").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
