// Stand-in for the WeChat API server (api.weixin.qq.com), which can't be reached here: an HTTP server on 127.0.0.1 that
// serves the login's two calls, GET /sns/oauth2/access_token and GET /sns/userinfo, as JSON, for the users a run adds.
package wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatApiServer {
	private final HttpServer server_;
	private final Map<String, JSONObject> users_by_code_ = new HashMap<>();
	private final Map<String, JSONObject> users_by_token_ = new HashMap<>();

	public WeChatApiServer() throws IOException {
		server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server_.createContext("/", this::handle);
		server_.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server_.getAddress().getPort();
	}

	public synchronized void addUser(String code, String openid, String nickname, int sex, String headimgurl) throws JSONException {
		users_by_code_.put(code, new JSONObject().put("openid", openid).put("nickname", nickname).put("sex", sex).put("headimgurl", headimgurl));
	}

	public void stop() {
		server_.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		try {
			JSONObject answer = call.equals("GET /sns/oauth2/access_token") ? accessToken(query)
					: call.equals("GET /sns/userinfo") ? userInfo(query) : null;
			byte[] body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.close();
	}

	private JSONObject accessToken(Map<String, String> query) throws JSONException {
		// Only code is read; appid, secret and grant_type are ignored and a code works repeatedly,
		// whereas the real WeChat API checks them and accepts each code once.
		JSONObject user = users_by_code_.get(query.get("code"));
		if (user == null) {
			return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
		}
		String token = UUID.randomUUID().toString();
		users_by_token_.put(token, user);
		return new JSONObject().put("access_token", token).put("expires_in", 7200)
				.put("refresh_token", UUID.randomUUID().toString()).put("openid", user.getString("openid"));
	}

	private JSONObject userInfo(Map<String, String> query) throws JSONException {
		JSONObject user = users_by_token_.get(query.get("access_token"));
		if (user == null || !user.getString("openid").equals(query.get("openid"))) {
			return new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential");
		}
		// Only openid, nickname, sex and headimgurl come back; the real userinfo also sends fields
		// such as province, city, country and privilege.
		return user;
	}
}
