/*
 * Tests AuthServiceImpl.auth. It takes a request URL, a ModelInstance, the JSON body and an
 * optional header map, and returns a map from names to value lists. The map holds headers and
 * entries such as _requestBody and _requestUrl. Each test builds instances through the instance
 * helper and reads results through first, which accepts lowercased keys. Token-based auth types
 * run against local HTTP endpoints that the test starts on a free port. Signature types are
 * checked by recomputing the expected value, and the DOUBAO rerank signing is checked on both
 * Apache and OkHttp request builders.
 */
package kd.ai.gai.mindstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.seed.service.SeedService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.volcengine.auth.impl.SignerV4Impl;
import com.volcengine.model.Credentials;
import com.volcengine.model.RequestParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.aicc.core.CacheHelper;
import kd.ai.mindstack.model.ModelInstance;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import okhttp3.Request;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

class AuthServiceImplTest {

    /**
     * The JSON body passed to each auth call; expected signatures are derived from it rather than
     * hard-coded, and two assertions compare the sent body against it.
     */
    private static final String BODY = "{\"messages\":[{\"role\":\"user\",\"content\":\"你好\"}],\"stream\":false}";

    private final AuthServiceImpl auth = new AuthServiceImpl();

    @Test
    void staticKeysAndSignatures() throws Exception {
        // API2SIGN sends the proxy user key as openApiSign. Its signature covers only timestamp
        // plus nonce, hashed with the secret key in ISO-8859-1, so the body is not part of it.
        Map<String, List<String>> api2sign = auth("API2SIGN", "key1", "client", "proxy");
        assertEquals("proxy", first(api2sign, "openApiSign"));
        assertEquals(hmac(first(api2sign, "timestamp") + first(api2sign, "signatureNonce"), "key1", StandardCharsets.ISO_8859_1),
                first(api2sign, "signature"));

        // KINDGEE reads tenant id and name from the current RequestContext, so the context must be
        // set before the call; it is not reset afterwards.
        RequestContext.set(new RequestContext("t1", "租户"));
        Map<String, List<String>> kingdee = auth("KINGDEE", "key2", null, null);
        assertEquals("Bearer key2", first(kingdee, "Authorization"));
        assertEquals("t1", first(kingdee, "tenantId"));
        // The tenant name is expected as a fixed percent-encoded string, not as the raw characters
        // set above.
        assertEquals("%E7%A7%9F%E6%88%B7", first(kingdee, "tenantName"));
        // Unlike API2SIGN, this signature covers BODY followed by timestamp and nonce, encoded in
        // UTF-8.
        assertEquals(hmac(BODY + first(kingdee, "timestamp") + first(kingdee, "signatureNonce"), "key2", StandardCharsets.UTF_8),
                first(kingdee, "signature"));

        assertEquals("Bearer key3", first(auth("OAUTHTOKEN", "key3", null, null), "Authorization"));
        assertEquals("key4", first(auth("APIKEY", "key4", null, null), "api-key"));
        // An empty auth type adds no headers: the map holds only the unchanged body under
        // _requestBody.
        Map<String, List<String>> none = auth("", "key5", null, null);
        assertEquals(Collections.singletonMap("_requestBody", Collections.singletonList(BODY)), none);
    }

    @Test
    void tokenEndpoints() throws Exception {
        // Counts token grants, so the test can tell whether a later auth call asked the endpoint
        // again.
        AtomicInteger baiduCalls = new AtomicInteger();
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/baidu", exchange -> {
            // Reads just the first line of the posted form. A numbered token is granted only when
            // that line contains client_id=good; otherwise the reply is an error with a
            // description.
            String form = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine();
            reply(exchange, form.contains("client_id=good")
                    ? "{\"access_token\":\"T" + baiduCalls.incrementAndGet() + "\",\"expires_in\":600000}"
                    : "{\"error\":\"invalid_client\",\"error_description\":\"unknown client id\"}");
        });
        // Matches the exact query string. The secret "a b" must arrive form-encoded with + for the
        // space, after clientId, and the token comes back under the key access_Token.
        server.createContext("/xmind", exchange -> reply(exchange, exchange.getRequestURI().getQuery().equals("clientId=xc&clientSecret=a+b")
                ? "{\"access_Token\":\"X1\",\"expires_in\":600000}" : "{}"));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A large expires_in keeps the granted token valid for the whole test.
            ModelInstance baidu = instance("BAIDU", "bs", "good", null);
            baidu.setId(31L);
            baidu.setAuthUrl(base + "/baidu");
            // The token is appended as access_token to the instance's base URL, not to the URL
            // passed first. When the base URL already has a query, the token is joined with &
            // instead of ?.
            assertEquals("http://127.0.0.1/chat?access_token=T1", first(auth.auth(base, baidu, BODY, null), "_requestUrl"));
            baidu.setBaseUrl("http://127.0.0.1/chat?x=1");
            assertEquals("http://127.0.0.1/chat?x=1&access_token=T1", first(auth.auth(base, baidu, BODY, null), "_requestUrl"));
            // Two auth calls but one grant: the second call got T1 without asking the endpoint
            // again.
            assertEquals(1, baiduCalls.get());

            // The instance gets a new id before the bad client id is tried; the thrown message
            // must carry the endpoint's error_description.
            baidu.setId(32L);
            baidu.setClientId("bad");
            KDBizException refused = assertThrows(KDBizException.class, () -> auth.auth(base, baidu, BODY, null));
            assertTrue(refused.getMessage().contains("unknown client id"), refused.getMessage());

            ModelInstance xmind = instance("XMINDAI", "a b", "xc", null);
            xmind.setAuthUrl(base + "/xmind");
            assertEquals("Bearer X1", first(auth.auth(base, xmind, BODY, null), "Authorization"));
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    void tokenFetchesCloseTheirConnections() throws Exception {
        // Cleared so the XMINDAI call below has to fetch over the socket; a token still held under
        // this key from an earlier test could leave accept() waiting out its timeout.
        CacheHelper.removeKey("XMINDAI_ACCESS_TOKEN");
        // A bare socket with a backlog of one plays the token endpoint, so the test controls when
        // the reply ends and can see whether the client closes the connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept() gives up after five seconds instead of hanging if no request arrives.
            server.setSoTimeout(5000);
            String base = "http://127.0.0.1:" + server.getLocalPort();
            ModelInstance baidu = instance("BAIDU", "bs", "good", null);
            // An id not used by the other BAIDU instances in this class.
            baidu.setId(33L);
            baidu.setAuthUrl(base + "/baidu");
            ModelInstance xmind = instance("XMINDAI", "xs", "xc", null);
            xmind.setAuthUrl(base + "/xmind");
            for (ModelInstance model : Arrays.asList(baidu, xmind)) {
                // auth runs on another thread because it blocks on the HTTP exchange that this
                // thread serves.
                CompletableFuture<Map<String, List<String>>> call = CompletableFuture.supplyAsync(() -> auth.auth(base, model, BODY, null));
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(5000);
                    InputStream in = socket.getInputStream();
                    // One read takes the request (up to 8192 bytes); its content is not checked.
                    in.read(new byte[8192]);
                    // Both spellings of the token key are in one reply, so the same answer serves
                    // BAIDU and XMINDAI; expires_in is 0.
                    String json = "{\"access_token\":\"C\",\"access_Token\":\"C\",\"expires_in\":0}";
                    // Content-Length uses json.length(), a char count, which equals the byte count
                    // only because this JSON is all ASCII.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + json.length() + "\r\n\r\n" + json).getBytes(StandardCharsets.UTF_8));
                    // Reads on until the client closes the connection; a kept connection times out.
                    while (in.read() != -1) {
                        // the rest of the request
                    }
                }
                // Fails if auth has not returned within five seconds after the connection closed.
                assertNotNull(call.get(5, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    void cloudSignatures() throws Exception {
        // The AWS_SIGN_V4 instance signs with the client id as access key and the secret key as
        // secret. The credential scope must name the region and service given by the URL's host.
        Map<String, List<String>> aws = auth.auth("https://bedrock-runtime.us-east-1.amazonaws.com/model/m/invoke",
                instance("AWS_SIGN_V4", "sk", "AKID", null), BODY, null);
        assertTrue(first(aws, "Authorization").startsWith("AWS4-HMAC-SHA256 Credential=AKID/"), first(aws, "Authorization"));
        assertTrue(first(aws, "Authorization").contains("/us-east-1/bedrock-runtime/aws4_request"));
        assertNotNull(first(aws, "X-Amz-Date"));

        String v1Url = "https://hunyuan.cloud.tencent.com/hyllm/v1/chat/completions";
        // TENCENT_HUNYUAN_V1 rewrites the body. The sent JSON gains a fixed app_id, secret_id from
        // the client id, a timestamp, and an expired value exactly 86400 greater than timestamp.
        Map<String, List<String>> v1 = auth.auth(v1Url, instance("TENCENT_HUNYUAN_V1", "tsk", "tid", ""), BODY, null);
        JSONObject sent = JSON.parseObject(first(v1, "_requestBody"));
        assertEquals(1318573568L, sent.getLongValue("app_id"));
        assertEquals("tid", sent.getString("secret_id"));
        assertEquals(sent.getLongValue("timestamp") + 86400, sent.getLongValue("expired"));
        // The expected string to sign is the host and path without the scheme, then ?, then each
        // field of the sent JSON sorted by key as key=value joined with &, without URL-encoding.
        // The messages array appears as its JSON text.
        String signed = "hunyuan.cloud.tencent.com/hyllm/v1/chat/completions?" + new TreeMap<>(sent).entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        Mac sha1 = Mac.getInstance("HmacSHA1");
        sha1.init(new SecretKeySpec("tsk".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // Authorization must be the Base64 of the HmacSHA1 of that string, keyed with the secret
        // key.
        assertEquals(Base64.getEncoder().encodeToString(sha1.doFinal(signed.getBytes(StandardCharsets.UTF_8))), first(v1, "Authorization"));
        // With an empty client id and proxy key "1", the call must fail with KDBizException.
        assertThrows(KDBizException.class, () -> auth.auth(v1Url, instance("TENCENT_HUNYUAN_V1", "tsk", "", "1"), BODY, null));

        // TENCENT_HUNYUAN_PRO_V3 signs with the client id as secret id and with the content-type
        // and host headers, and it also sets the action and version headers.
        Map<String, List<String>> v3 = auth.auth("https://hunyuan.tencentcloudapi.com", instance("TENCENT_HUNYUAN_PRO_V3", "tsk", "tid", null), BODY, null);
        assertTrue(first(v3, "Authorization").startsWith("TC3-HMAC-SHA256 Credential=tid/"), first(v3, "Authorization"));
        assertTrue(first(v3, "Authorization").contains("/hunyuan/tc3_request, SignedHeaders=content-type;host, Signature="));
        assertEquals("ChatCompletions", first(v3, "X-TC-Action"));
        assertEquals("2023-09-01", first(v3, "X-TC-Version"));
        // The body is sent unchanged; comparing the parsed JSON ignores key order and spacing.
        assertEquals(JSON.parseObject(BODY), JSON.parseObject(first(v3, "_requestBody")));
    }

    @Test
    void dataPackageTokenFromSeedService() {
        // With no secret, no client id and a null header map, no authorization key is set.
        // containsKey is case-sensitive, so only the lowercase name is checked.
        ModelInstance instance = instance("KD_DATA_PACKAGE", null, null, null);
        assertFalse(auth.auth("http://127.0.0.1/chat", instance, BODY, null).containsKey("authorization"));
        // The source code travels in the fourth argument. While unpaid, SeedService.createApp
        // answers with errcode 402 and Authorization is "Bearer" with nothing after it.
        Map<String, String> unpaid = Collections.singletonMap("x-report-sourcecode", "unpaid-source");
        assertEquals("Bearer", first(auth.auth("http://127.0.0.1/chat", instance, BODY, unpaid), "Authorization"));

        Map<String, String> paid = Collections.singletonMap("x-report-sourcecode", "paid-source");
        // The paid flag is static, so it is reset in finally to keep other tests on the unpaid
        // answer.
        SeedService.setPaid(true);
        try {
            String token = first(auth.auth("http://127.0.0.1/chat", instance, BODY, paid), "Authorization");
            assertTrue(token.length() > "Bearer ".length(), token);
            // createApp hands out a new random secret on each call, yet the two calls must give
            // the same token.
            assertEquals(token, first(auth.auth("http://127.0.0.1/chat", instance, BODY, paid), "Authorization"));
        } finally {
            SeedService.setPaid(false);
        }
    }

    @Test
    void doubaoIsSignedOnlyForRerank() throws Exception {
        // Through auth the DOUBAO type must throw; signing for it is tested by calling
        // prepareDouBaoRerankRequest directly.
        assertThrows(RuntimeException.class, () -> auth("DOUBAO", "sk", "ak", null));

        HttpPost post = new HttpPost("https://api-knowledgebase.mlp.cn-beijing.volces.com/api/knowledge/service/rerank");
        // Signs with access key ak and secret sk. The scope must name region cn-north-1 and
        // service air, and BODY must become the request entity.
        auth.prepareDouBaoRerankRequest(post, "ak", "sk", post.getURI().toString(), BODY);
        assertTrue(post.getFirstHeader("Authorization").getValue().startsWith("HMAC-SHA256 Credential=ak/"));
        assertTrue(post.getFirstHeader("Authorization").getValue().contains("/cn-north-1/air/request"));
        assertNotNull(post.getFirstHeader("X-Date"));
        assertEquals(BODY, EntityUtils.toString(post.getEntity(), StandardCharsets.UTF_8));
        // A 120000 ms socket timeout is expected on the request config.
        assertEquals(120000, post.getConfig().getSocketTimeout());
        // A URL containing a space cannot be parsed, and the method must then throw.
        assertThrows(RuntimeException.class, () -> auth.prepareDouBaoRerankRequest(new HttpPost(), "ak", "sk", "http://bad host/", BODY));

        // The query holds an encoded &. The expected Authorization is recomputed with the
        // volcengine signer for the same X-Date, so the query must be signed exactly as
        // volcAuthorization reads it.
        String queried = "https://api-knowledgebase.mlp.cn-beijing.volces.com/api/knowledge/service/rerank?top=3&tag=a%26b";
        HttpPost withQuery = new HttpPost(queried);
        auth.prepareDouBaoRerankRequest(withQuery, "ak", "sk", queried, BODY);
        assertEquals(volcAuthorization(queried, withQuery.getFirstHeader("X-Date").getValue()), withQuery.getFirstHeader("Authorization").getValue());
        // The OkHttp path through AuthServiceHelper.doubaoAuth must sign the same URL to the same
        // value.
        Request.Builder okRequest = new Request.Builder().url(queried);
        AuthServiceHelper.doubaoAuth(okRequest, "ak", "sk", queried, BODY);
        Request signed = okRequest.build();
        assertEquals(volcAuthorization(queried, signed.header("X-Date")), signed.header("Authorization"));
    }

    // The volcengine signature of a POST of BODY to url, as that URL is sent.
    private static String volcAuthorization(String url, String xDate) throws Exception {
        URI uri = URI.create(url);
        // X-Date is parsed back in the same pattern as UTC, so the signer uses the instant the
        // request was signed at; any other date would change the signature.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Credentials credentials = new Credentials("cn-north-1", "air");
        credentials.setAccessKeyID("ak");
        credentials.setSecretAccessKey("sk");
        // The query list is decoded from the URI, so tag=a%26b becomes the single parameter tag
        // with value a&b. Only Content-Type and Host are signed as headers.
        RequestParam param = RequestParam.builder().isSignUrl(false).method("POST").body(BODY.getBytes(StandardCharsets.UTF_8))
                .date(format.parse(xDate)).host(uri.getHost()).path(uri.getPath())
                .queryList(URLEncodedUtils.parse(uri, StandardCharsets.UTF_8))
                .headers(new Header[]{new BasicHeader("Content-Type", "application/json"), new BasicHeader("Host", uri.getHost())}).build();
        return new SignerV4Impl().getSignRequest(param, credentials).getAuthorization();
    }

    /**
     * Shortcut for auth types that need no server: it uses the loopback chat URL, BODY and a null
     * header map.
     */
    private Map<String, List<String>> auth(String type, String secretKey, String clientId, String proxyKey) {
        return auth.auth("http://127.0.0.1/chat", instance(type, secretKey, clientId, proxyKey), BODY, null);
    }

    /**
     * Each instance gets the same loopback base URL; tests that need another one set it
     * afterwards.
     */
    private static ModelInstance instance(String type, String secretKey, String clientId, String proxyKey) {
        ModelInstance instance = new ModelInstance();
        instance.setAuthType(type);
        instance.setSecretKey(secretKey);
        instance.setClientId(clientId);
        instance.setProxyUserSecretKey(proxyKey);
        instance.setBaseUrl("http://127.0.0.1/chat");
        return instance;
    }

    /**
     * Tries the lowercased name first, then the name as given, so lookups work for lowercased
     * header keys and for entries like _requestBody. If neither key exists, the second get returns
     * null and this throws NullPointerException.
     */
    private static String first(Map<String, List<String>> headers, String name) {
        List<String> values = headers.get(name.toLowerCase());
        return values == null ? headers.get(name).get(0) : values.get(0);
    }

    /**
     * The expected value comes from AuthServiceHelper.hmacSHA256 itself, so these checks cover
     * which text, key and charset are signed, not the hash routine.
     */
    private static String hmac(String text, String key, Charset charset) throws Exception {
        return AuthServiceHelper.hmacSHA256(text, key, charset);
    }

    /**
     * Sends status 200 with the exact byte length and then closes the body, which completes the
     * exchange.
     */
    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
