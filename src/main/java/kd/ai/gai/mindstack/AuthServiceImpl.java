/*
 * Builds the authentication data that outgoing model API calls need. For each instance's auth
 * type, `auth` collects headers on an okhttp request builder, and it may also rewrite the request
 * body or the URL. It returns all of these in one header map that carries the reserved keys
 * "_requestBody" and "_requestUrl". The BAIDU and XMINDAI branches fetch access tokens and keep
 * them in the shared cache until their stored deadline passes. A distributed lock lets one caller
 * fetch a token while the others wait and retry. A separate entry point signs rerank POST requests
 * with the V4 signer, using the scheme, host and path that `parseUrl` splits out.
 */
package kd.ai.gai.mindstack;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.volcengine.auth.ISignerV4;
import com.volcengine.auth.impl.SignerV4Impl;
import com.volcengine.model.Credentials;
import com.volcengine.service.SignableRequest;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.CacheHelper;
import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.DistributeLocker;
import kd.ai.mindstack.model.ModelInstance;
import kd.ai.mindstack.service.AuthService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import okhttp3.Request;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;

/***
 * 获取鉴权模式实现类
 */
public class AuthServiceImpl implements AuthService {

    private static Log logger = LogFactory.getLog(AuthServiceImpl.class);

    /***
     * 获取鉴权数据
     * @param baseUrl             url路径
     * @param modelInstance       模型实例
     * @param requestBody         访问API所需参数
     * @param header              请求头
     */
    @Override
    public Map<String, List<String>> auth(String baseUrl, ModelInstance modelInstance, String requestBody, Map<String, String> header) {
        String newRequestBody = requestBody;
        String newRequestUrl = null;
        // okhttp needs a URL before `build()` will succeed, so the builder starts from `baseUrl`;
        // it is used only to collect headers and perhaps a replacement URL.
        Request.Builder builder = new Request.Builder().url(baseUrl);
        String apiKey;
        // An auth type that matches no case, and the default branch, add nothing, so only
        // "_requestBody" comes back.
        switch (AuthorizationType.parse(modelInstance.getAuthType())) {
            case API2SIGN:
                AuthServiceHelper.openApiSign(builder, "", modelInstance.getSecretKey(), modelInstance.getProxyUserSecretKey());
                break;
            case OAUTHTOKEN:
                AuthServiceHelper.oAuth2Token(builder, modelInstance.getSecretKey());
                break;
            case APIKEY:
                AuthServiceHelper.azureApiKeyToken(builder, modelInstance.getSecretKey());
                break;
            case XMINDAI:
                apiKey = getXmindAIToken(modelInstance.getAuthUrl(), modelInstance.getClientId(), modelInstance.getSecretKey(), 0);
                AuthServiceHelper.oAuth2Token(builder, apiKey);
                break;
            case BAIDU:
                // Here the token goes into the URL query instead of a header. The base URL comes
                // from the instance, not from `baseUrl`. If `getBaiduAccessToken` returns null,
                // the URL stays unchanged and no "_requestUrl" is returned.
                apiKey = getBaiduAccessToken(modelInstance.getId(), modelInstance.getAuthUrl(), modelInstance.getClientId(), modelInstance.getSecretKey(), 0);
                if (apiKey != null) {
                    String url = modelInstance.getBaseUrl();
                    // The separator depends on whether a query already exists: ".../chat?x=1"
                    // becomes ".../chat?x=1&access_token=T", and ".../chat" becomes
                    // ".../chat?access_token=T".
                    if (url.contains("?")) {
                        url = url + "&access_token=" + apiKey;
                    } else {
                        url = url + "?access_token=" + apiKey;
                    }
                    builder.url(url);
                    newRequestUrl = url;
                }
                break;
            case AWS_SIGN_V4:
                AuthServiceHelper.awsSignV4(builder, modelInstance.getClientId(), modelInstance.getSecretKey(), requestBody);
                break;
            case TENCENT_HUNYUAN_V1:
                // Both Tencent helpers return a body, and that returned body is the one handed
                // back in "_requestBody", not the input.
                newRequestBody = AuthServiceHelper.tencentAuthV1(builder, modelInstance.getProxyUserSecretKey(),modelInstance.getClientId(), modelInstance.getSecretKey(), requestBody);
                break;
            case TENCENT_HUNYUAN_PRO_V3:
                newRequestBody = AuthServiceHelper.tencentAuthV3(builder, modelInstance.getClientId(), modelInstance.getSecretKey(), requestBody);
                break;
            case KINGDEE:
                AuthServiceHelper.getKingdeeHeader(builder, modelInstance.getSecretKey(), requestBody);
                break;
            case DOUBAO:
                // DOUBAO requests are not signed here; rerank calls go through
                // `prepareDouBaoRerankRequest` instead.
                throw new RuntimeException("don't support Doubao auth");
            case KD_DATA_PACKAGE:
                AuthServiceHelper.cbbTokenAuth(builder, header);
                break;
            default:
                break;
        }
        Map<String, List<String>> headerResult = builder.build().headers().toMultimap();
        // "_requestBody" is always present, even when no branch changed the body, so callers can
        // always read the body from here.
        headerResult.put("_requestBody", Collections.singletonList(newRequestBody));
        // The URL with the BAIDU token is handed on the same way, in "_requestUrl".
        if (newRequestUrl != null) {
            headerResult.put("_requestUrl", Collections.singletonList(newRequestUrl));
        }
        return headerResult;
    }


    /**
     * Token is cached per model id. A cached token is returned while `currentTimeMillis` is below
     * its stored deadline; otherwise both keys are dropped. Then one caller holding the lock
     * fetches a new token, while the rest sleep one second and recurse. Calls with `tryCount` 0
     * through 3 may wait; the call with 4 throws, so a caller waits at most four times.
     */
    private String getBaiduAccessToken(long modelId, String authUrl, String clientId, String apiSecret, int tryCount) {
        String token = CacheHelper.getString("BAIDU_ACCESS_TOKEN_" + modelId);
        if (token != null) {
            String expireTime = CacheHelper.getString("BAIDU_ACCESS_TOKEN_EXPIRE_TIME_" + modelId);
            // A token with no stored deadline counts as deadline 0, so it is treated as expired
            // and removed.
            long interval = Long.parseLong(expireTime == null ? "0" : expireTime);
            if (System.currentTimeMillis() < interval) {
                return token;
            } else {
                CacheHelper.removeKey("BAIDU_ACCESS_TOKEN_" + modelId);
                CacheHelper.removeKey("BAIDU_ACCESS_TOKEN_EXPIRE_TIME_" + modelId);
            }
        }
        //最多重试3次，超过则放弃
        if (tryCount > 3)
            throw new KDBizException(Constant.getGET_BAIDUTOKEN_ERROR(), new Object[0]);

        //拿到锁的负责获取token并放入缓存；拿不到锁则暂停1秒后重试
        boolean lock = DistributeLocker.lock("BAIDU_ACCESS_TOKEN_LOCK_" + modelId);
        if (lock) {
            try {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("client_id", clientId);
                paramMap.put("client_secret", apiSecret);
                long start = System.currentTimeMillis();
                logger.info("baidu getToken url:{}", authUrl);
                // Sends `client_id` and `client_secret` as a URL-encoded form POST.
                String result = AuthServiceHelper.postByUrlEncodedForm(authUrl, null, paramMap);
                JSONObject resultObj = JSON.parseObject(result);
                // A parse that yields null ends with a null token and caches nothing; the lock is
                // still released by the finally block.
                if (resultObj == null) {
                    return null;
                }
                if (!resultObj.containsKey("access_token")) {
                    String errMsg = resultObj.getString("error_description");
                    throw new KDBizException(Constant.biaduAuthenticationError(errMsg), new Object[0]);
                }

                token = resultObj.getString("access_token");
                long expireIn = resultObj.getLong("expires_in");
                // The deadline is the start time taken before the request plus `expires_in`. For
                // example, start 1000 and `expires_in` 500 store "1500".
                long end = start + expireIn;
                CacheHelper.putString("BAIDU_ACCESS_TOKEN_" + modelId, token);
                CacheHelper.putString("BAIDU_ACCESS_TOKEN_EXPIRE_TIME_" + modelId, String.valueOf(end));
                return token;
            } finally {
                // Released in finally, so a throw from the request or the parsing does not leave
                // the lock held for the other callers.
                DistributeLocker.releaseLock("BAIDU_ACCESS_TOKEN_LOCK_" + modelId);
            }
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting the interruption into a business
                // exception.
                Thread.currentThread().interrupt();
                throw new KDBizException(Constant.internalError(e.getMessage()), new Object[0]);
            }
            // The retry begins with the cache check, so a waiter picks up the token that the lock
            // holder has just stored.
            return getBaiduAccessToken(modelId, authUrl, clientId, apiSecret, ++tryCount);
        }
    }

    /**
     * 获取Xmind ai的token
     */
    private String getXmindAIToken(String authUrl, String clientId, String apiSecret, int tryCount) {
        // These keys and the lock carry no model id, so every instance using this auth type shares
        // one cached token. Apart from that, it follows the same cache, lock and retry steps as
        // the BAIDU method.
        String token = CacheHelper.getString("XMINDAI_ACCESS_TOKEN");
        if (token != null) {
            String expireTime = CacheHelper.getString("XMINDAI_ACCESS_TOKEN_EXPIRE_TIME");
            long interval = Long.parseLong(expireTime == null ? "0" : expireTime);
            if (System.currentTimeMillis() < interval) {
                return token;
            } else {
                CacheHelper.removeKey("XMINDAI_ACCESS_TOKEN");
                CacheHelper.removeKey("XMINDAI_ACCESS_TOKEN_EXPIRE_TIME");
            }
        }
        //最多重试3次，超过则放弃
        if (tryCount > 3)
            throw new KDBizException(Constant.getGET_BAIDUTOKEN_ERROR(), new Object[0]);

        //拿到锁的负责获取token并放入缓存；拿不到锁则暂停1秒后重试
        boolean lock = DistributeLocker.lock("XMINDAI_ACCESS_TOKEN_LOCK");
        if (lock) {
            try {
                long start = System.currentTimeMillis();
                String url = null;
                try {
                    // Only the secret is URL-encoded; `clientId` is appended exactly as given.
                    url = authUrl + "?clientId=" + clientId + "&clientSecret=" + URLEncoder.encode(apiSecret, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    throw new KDBizException(ResManager.loadKDString("url encode错误", "Authorization_15174999", "ai-gai-mindstack"));
                }

                String result = AuthServiceHelper.doGet(url, null);
                JSONObject resultObj = JSON.parseObject(result);
                // This response key is spelled "access_Token", with a capital T, unlike the BAIDU
                // response.
                if (!resultObj.containsKey("access_Token")) {
                    String errMsg = resultObj.getString("error_description");
                    throw new KDBizException(Constant.xmindAiAuthenticationError(errMsg), new Object[0]);
                }

                token = resultObj.getString("access_Token");
                long expireIn = resultObj.getLong("expires_in");
                long end = start + expireIn;
                CacheHelper.putString("XMINDAI_ACCESS_TOKEN", token);
                CacheHelper.putString("XMINDAI_ACCESS_TOKEN_EXPIRE_TIME", String.valueOf(end));
                return token;
            } finally {
                DistributeLocker.releaseLock("XMINDAI_ACCESS_TOKEN_LOCK");
            }
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new KDBizException(Constant.internalError(e.getMessage()), new Object[0]);
            }
            return getXmindAIToken(authUrl, clientId, apiSecret, ++tryCount);
        }
    }


    /**
     * Signs a POST to modelUrl with V4 signing and copies the timeouts, entity and signed headers
     * onto request. The request URI is not set here, so the caller must point it at the same
     * scheme, host, path and query that were signed.
     */
    public void prepareDouBaoRerankRequest(HttpPost request, String ak, String sk, String modelUrl, String body) {
        try {
            // A URL that fails to parse gives null here. The resulting KDBizException is caught
            // below and rethrown wrapped in a RuntimeException.
            String[] parseUrl = parseUrl(modelUrl);
            if (null == parseUrl) {
                throw new KDBizException(ResManager.loadKDString("url encode错误", "Authorization_15174999", "ai-gai-mindstack"));
            }
            String scheme = parseUrl[0];
            String host = parseUrl[1];
            String rerankPath = parseUrl[2];

            // 设置签名数据信息
            SignableRequest signableRequest = new SignableRequest();
            signableRequest.setMethod("POST");
            signableRequest.setHeader("Accept", "application/json");
            signableRequest.setHeader("Content-Type", "application/json");
            // `host` includes ":port" when the URL has one, and the signature covers this Host
            // header.
            signableRequest.setHeader("Host", host);
            signableRequest.setEntity(new StringEntity(body, "utf-8"));
            // The path keeps its query, which the builder parses into the parameters that are signed.
            URIBuilder uriBuilder = new URIBuilder(rerankPath);
            signableRequest.setUriBuilder(uriBuilder);
            uriBuilder.setScheme(scheme);
            uriBuilder.setHost(host);

            RequestConfig requestConfig = RequestConfig.custom()
                    .setSocketTimeout(120000) // 设置套接字超时时间为 120 秒
                    .setConnectTimeout(12000) // 设置连接超时时间为 12 秒
                    .build();

            signableRequest.setConfig(requestConfig);
            // The region and service name are fixed; together they form the credential scope that
            // the signature is computed under.
            String region = "cn-north-1";
            String serviceName = "air";

            // 生成签名数据
            Credentials credentials = new Credentials(region, serviceName);
            credentials.setAccessKeyID(ak);
            credentials.setSecretAccessKey(sk);
            ISignerV4 signer = new SignerV4Impl();
            // Signing adds its headers to `signableRequest`, so it must run after all headers, the
            // entity and the URI are set.
            signer.sign(signableRequest, credentials);

            // 打印所有请求头
            logger.info("prepareDouBaoRerankRequest headers:{}", Arrays.stream(signableRequest.getAllHeaders()).map(e -> e.getName() + ":" + e.getValue()).collect(Collectors.joining(";\n")));
            request.setConfig(signableRequest.getConfig()); // 设置超时
            request.setEntity(signableRequest.getEntity()); // 设置参数
            // `setHeader` replaces any header of the same name that `request` already had, so the
            // signed values win.
            for (Header header : signableRequest.getAllHeaders()) {
                request.setHeader(header.getName(), header.getValue());
            }
        } catch (Exception e) {
            logger.error("prepareDouBaoRerankRequest error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Splits a URL into scheme, host with ":port" when a port is present, and the raw path plus
     * "?" and the raw query, keeping percent-encoding as written. For scheme https, host h, port
     * 8443, path /r and query a=1, it returns ["https", "h:8443", "/r?a=1"]. An empty path becomes
     * "/", and a syntax error returns null.
     */
    private String[] parseUrl(String urlString) {
        try {
            URI uri = new URI(urlString);
            String protocol = uri.getScheme(); // http or https
            String domain = uri.getHost();     // example.com
            if (uri.getPort() != -1) {
                domain += ":" + uri.getPort(); // 添加端口，如果有
            }
            String path = uri.getRawPath();
            if (uri.getQuery() != null) {
                path += "?" + uri.getRawQuery(); // 添加查询部分
            }
            if (path == null || path.isEmpty()) {
                path = "/"; // 如果路径为空，默认路径
            }
            return new String[]{protocol, domain, path};
        } catch (URISyntaxException e) {
            logger.error("URL格式错误: " + e.getMessage());
            return null;
        }
    }

}
