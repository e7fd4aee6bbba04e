/*
 * Adds authentication to outgoing OkHttp request builders for several model providers, and runs
 * plain Apache HttpClient GET and form POST calls. Each signing method expects a Request.Builder
 * whose URL is already set and adds headers to it: bearer tokens, API keys, HMAC-SHA256 signatures
 * over body plus timestamp plus nonce, AWS SigV4 through AWSV4Utils, Tencent v1/v3 through
 * TencentAuthUtils, or the Volcengine SigV4 signer. The Tencent methods return a rewritten body
 * that must be sent exactly as returned. hmacSHA256 and bytesToHex serve the HMAC schemes. The CBB
 * token method caches tokens in a static map shared by all threads, and the HTTP helpers build and
 * close a fresh client per call.
 */
package kd.ai.gai.mindstack;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.seed.dto.AppInfo;
import com.kingdee.seed.dto.ProductInfo;
import com.kingdee.seed.dto.SeedResponseDto;
import com.kingdee.seed.service.SeedService;
import com.volcengine.auth.ISignerV4;
import com.volcengine.auth.impl.SignerV4Impl;
import com.volcengine.model.Credentials;
import com.volcengine.service.SignableRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.aicc.core.AWSV4Utils;
import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.TencentAuthUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

import okhttp3.Request;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

// 构建认证信息的辅助方法（http请求、签名算法等）
class AuthServiceHelper {

	private static final Log log = LogFactory.getLog(AuthServiceHelper.class);

	// connect超时时间
	private static final int CONNECTION_TIMEOUT = 30000;

	// socket读取数据超时时间
	private static final int SOCKET_TIMEOUT = 300000;

	// 默认重试次数
	private static final int RETRY_COUNT = 3;

	// 设置超时时间
	private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT)
			.setSocketTimeout(SOCKET_TIMEOUT).build();

	/**
	 * Caches CBB tokens under the key productNo_prodInstCode_softwareCode_sourcecode; the shown
	 * code only reads and puts entries, so a token stays cached for the life of the class once
	 * obtained.
	 */
	private static final Map<String, String> sourceCodeMap = new ConcurrentHashMap<>(5);

	// 静态类
	private AuthServiceHelper() {
	}

	// http请求实例
	public static CloseableHttpClient getClient() {
		// Each call builds a new client, which the caller closes. Connect timeout is 30 s and socket
		// read timeout is 300 s.
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		httpClientBuilder.setDefaultRequestConfig(REQUEST_CONFIG);
		// Retries a failed I/O up to three times, and the true flag allows retrying even requests
		// that were already fully sent, so non-idempotent POSTs may reach the server more than
		// once.
		httpClientBuilder.setRetryHandler(new DefaultHttpRequestRetryHandler(RETRY_COUNT, true));
		return httpClientBuilder.build();
	}

	// http hmacsha256算法 便于一些需要组装签名字符串的签名
	public static String hmacSHA256(String plainText, String key, Charset charset)
			throws NoSuchAlgorithmException, InvalidKeyException {
		// The key and the plaintext are encoded with the same caller-chosen charset; the caller
		// must use the charset the verifying side expects, or the signatures will differ.
		byte[] keyBytes = key.getBytes(charset);
		SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(signingKey);
		return bytesToHex(mac.doFinal(plainText.getBytes(charset)));
	}

	// bytes to hex String
	public static String bytesToHex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			// Each byte becomes exactly two lowercase hex digits, e.g. 10 gives "0a" and -1 gives
			// "ff", so a 32-byte HMAC-SHA256 result yields a 64-character string.
			result.append(String.format("%02x", b));
		}
		return result.toString();
	}

	// oepnapi sign 算法
	public static void openApiSign(Request.Builder builder, String requestParamStr, String secretKey,
			String proxyUserSecretKey) {
		builder.addHeader("OpenApiAuth", "2");
		builder.addHeader("openApiSign", proxyUserSecretKey);
		// A fresh random nonce and the current second-resolution timestamp make each signature
		// unique; both are sent as headers so the server can rebuild the signed string.
		String nonce = UUID.randomUUID().toString();
		builder.addHeader("signatureNonce", nonce);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timestamp = simpleDateFormat.format(new Date());
		builder.addHeader("timestamp", timestamp);
		try {
			// Signs the plain concatenation params + timestamp + nonce with no separators, using
			// ISO-8859-1 bytes; any checked crypto failure becomes a KDBizException.
			String signature = hmacSHA256(String.format("%s%s%s", requestParamStr, timestamp, nonce), secretKey,
					StandardCharsets.ISO_8859_1);
			builder.addHeader("signature", signature);
		} catch (Exception e) {
			throw new KDBizException(Constant.getHMACSHA256_ERROR());
		}
	}

	// oauth2认证方式token算法
	public static void oAuth2Token(Request.Builder builder, String secretKey) {
		builder.addHeader("Authorization", String.format("Bearer %s", secretKey));
	}

	// azure认证方式，密钥
	public static void azureApiKeyToken(Request.Builder builder, String secretKey) {
		builder.addHeader("api-key", secretKey);
	}

	// aws sign v4 算法
	public static void awsSignV4(Request.Builder builder, String ak, String sk, String payload) {
		// Builds a throwaway Request only to read the full URL, which AWSV4Utils needs for the
		// canonical request; this means the builder must already have its URL set.
		String url = builder.build().url().uri().toString();
		Map<String, String> headers = AWSV4Utils.authHeader(url, ak, sk, payload);
		for (Map.Entry<String, String> item : headers.entrySet()) {
			builder.addHeader(item.getKey(), item.getValue());
		}
	}

	/***
	 * CP 提供的密钥算法
	 * 
	 * @param builder
	 * @param secretKey
	 * @param requestBody
	 */
	public static void getKingdeeHeader(Request.Builder builder, String secretKey, String requestBody) {
		builder.addHeader("Authorization", String.format("Bearer %s", secretKey));
		String nonce = UUID.randomUUID().toString();
		builder.addHeader("signatureNonce", nonce);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timestamp = simpleDateFormat.format(new Date());
		RequestContext rc = RequestContext.get();
		String tenantId = rc.getTenantId();
		String tenantName = null;
		try {
			// The tenant code is URL-encoded as UTF-8 so that non-ASCII characters can travel in
			// an HTTP header.
			tenantName = URLEncoder.encode(rc.getTenantCode(), StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			log.error("header头信息中文转码异常");
			e.printStackTrace();
		}
		builder.addHeader("tenantId", tenantId);
		builder.addHeader("tenantName", tenantName);
		builder.addHeader("timestamp", timestamp);
		builder.addHeader("secretKey", secretKey);
		try {
			// Same scheme as openApiSign except the bytes are UTF-8, and the same secretKey serves
			// as bearer token, plain header and HMAC key.
			String signature = hmacSHA256(String.format("%s%s%s", requestBody, timestamp, nonce), secretKey,
					StandardCharsets.UTF_8);
			builder.addHeader("signature", signature);
		} catch (Exception e) {
			throw new KDBizException(Constant.getHMACSHA256_ERROR());
		}
	}

	/***
	 * 获取腾讯认证签名。v1版本
	 * 
	 * @param builder
	 * @param appIdString
	 * @param secretId
	 * @param secretKey
	 * @param payload
	 * @return 返回requestBody拼装后的字符串
	 */
	public static String tencentAuthV1(Request.Builder builder, String appIdString, String secretId, String secretKey,
			String payload) {
		// An empty or zero appId falls back to the fixed default below; a non-numeric string
		// throws NumberFormatException from parseLong.
		Long appId = StringUtils.isEmpty(appIdString) ? 0L : Long.parseLong(appIdString);
		if (appId == 0L) {
			appId = 1318573568L;
		}
		if (StringUtils.isEmpty(secretId) || StringUtils.isEmpty(secretKey)) {
			log.error("auth信息不能为空(appId、secretId、secretKey)");
			throw new KDBizException(ResManager.loadKDString("auth信息不能为空", "Utils_15175006", "ai-gai-mindstack"));
		}
		JSONObject requestBody = JSON.parseObject(payload);
		requestBody.put("app_id", appId);
		requestBody.put("secret_id", secretId);
		// The timestamp is pushed 10000 seconds ahead of now and expires one day later, e.g. now =
		// 1,000,000 s gives timestamp 1,010,000 and expired 1,096,400.
		long timestamp = System.currentTimeMillis() / 1000 + 10000;
		requestBody.put("timestamp", timestamp);
		requestBody.put("expired", timestamp + 86400);

		String url = builder.build().url().uri().toString();
		// The signature covers the body with app_id, secret_id, timestamp and expired already
		// added, which is why the caller must send the returned string rather than the original
		// payload.
		Map<String, String> headers = TencentAuthUtils.authHeaderV1(url, secretKey, requestBody);
		for (Map.Entry<String, String> item : headers.entrySet()) {
			builder.addHeader(item.getKey(), item.getValue());
		}
		// 此处返回requestBody很重要,要保证签名和请求体完全一致
		log.info("tencent:requestBody{}", requestBody);
		return requestBody.toString();
	}

	/***
	 * 获取腾讯认证签名。v3版本
	 * 
	 * @param builder
	 * @param secretId
	 * @param secretKey
	 * @param payload
	 * @return 返回requestBody拼装后的字符串
	 */
	public static String tencentAuthV3(Request.Builder builder, String secretId, String secretKey, String payload) {
		if (StringUtils.isEmpty(secretId) || StringUtils.isEmpty(secretKey)) {
			log.error("auth信息不能为空(secretId、secretKey)");
			throw new KDBizException(ResManager.loadKDString("auth信息不能为空", "Utils_15175006", "ai-gai-mindstack"));
		}
		JSONObject requestBody = JSON.parseObject(payload);
		String url = builder.build().url().uri().toString();
		// Version and action are fixed, so these headers only sign ChatCompletions calls for that
		// API version.
		String version = "2023-09-01";
		String action = "ChatCompletions";

		Map<String, String> headers = null;
		try {
			headers = TencentAuthUtils.authHeaderV3(url, secretId, secretKey, requestBody, version, action);
		} catch (Exception e) {
			log.error("tencentV3构建认证失败", e);
			// A signing failure is logged and reported as a null body instead of an exception, so
			// callers must check for null before sending.
			return null;
		}
		for (Map.Entry<String, String> item : headers.entrySet()) {
			builder.addHeader(item.getKey(), item.getValue());
		}
		// 此处返回requestBody很重要,要保证签名和请求体完全一致
		log.info("tencentV3:requestBody{}", requestBody);
		return requestBody.toString();
	}

	/**
	 * 使用urlencode推送数据到远程
	 * 
	 * @param url       url地址
	 * @param headerMap 请求头列表
	 * @param bodyMap   表单数据
	 * @return 返回
	 */
	public static String postByUrlEncodedForm(String url, Map<String, String> headerMap, Map<String, String> bodyMap) {
		HttpPost httppost = new HttpPost(url);
		if (headerMap == null) {
			headerMap = new HashMap<>();
		}
		// User-Agent is written into the caller's own map, so a map passed in is changed by this
		// call.
		headerMap.put("User-Agent", "java/ai");
		for (Map.Entry<String, String> item : headerMap.entrySet()) {
			httppost.setHeader(item.getKey(), item.getValue());
		}
		// 填充参数
		if (bodyMap != null) {
			List<NameValuePair> pairList = new ArrayList<>();
			for (Map.Entry<String, String> entry : bodyMap.entrySet()) {
				NameValuePair pair = new BasicNameValuePair(entry.getKey(), entry.getValue());
				pairList.add(pair);
			}
			HttpEntity entity = new UrlEncodedFormEntity(pairList, StandardCharsets.UTF_8);
			// 设置请求实体
			httppost.setEntity(entity);
		}
		// Both client and response are closed by try-with-resources; the body is returned whatever
		// the status code, and only I/O errors become KDBizException.
		try (CloseableHttpClient client = getClient();
				CloseableHttpResponse response = client.execute(httppost)) {
			HttpEntity entity = response.getEntity();
			return EntityUtils.toString(entity, "UTF-8");
		} catch (IOException e) {
			throw new KDBizException(Constant.httpError(url, e.getMessage()));
		}
	}

	public static String doGet(String url, Map<String, String> headerMap) {
		URIBuilder uriBuilder;
		HttpGet httpGet;
		try {
			uriBuilder = new URIBuilder(url);
			httpGet = new HttpGet(uriBuilder.build());
		} catch (URISyntaxException e) {
			log.error("url组装错误", e);
			throw new KDBizException(ResManager.loadKDString("url组装错误", "Utils_15175008", "ai-gai-mindstack"));
		}
		CloseableHttpClient client = getClient();
		CloseableHttpResponse response = null;
		String result = "";
		if (headerMap == null) {
			headerMap = new HashMap<>();
		}
		// As in the POST helper, the caller's header map gains a User-Agent entry.
		headerMap.put("User-Agent", "java/ai");
		for (Map.Entry<String, String> item : headerMap.entrySet()) {
			httpGet.setHeader(item.getKey(), item.getValue());
		}
		try {
			response = client.execute(httpGet);
			int httpCode = response.getStatusLine().getStatusCode();
			// Any non-200 status is fatal: the body is read only for logging, then a
			// KDBizException carries the code; since that is not an IOException it passes the
			// catch below unchanged.
			if (httpCode != 200) {
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity, StandardCharsets.UTF_8);
				EntityUtils.consume(entity);
				log.error("http err code {} ,result {}", httpCode, result);
				throw new KDBizException(Constant.httpError(url, "http get http code" + httpCode));
			} else {
				HttpEntity entity = response.getEntity();
				// A 200 response without an entity is also treated as an error rather than
				// returning the empty result.
				if (entity == null) {
					log.error("返回结果为空" + response);
					throw new KDBizException(Constant.httpError(url, "http get return null"));
				}
				result = EntityUtils.toString(entity, StandardCharsets.UTF_8);
				EntityUtils.consume(entity);
			}
		} catch (IOException e) {
			log.error(e);
			throw new KDBizException(Constant.httpError(url, "http get io exception " + e.getMessage()));
		} finally {
			// The response and the per-call client are always closed here, even when an exception
			// is on its way out.
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					log.error("http get response close err", e);
				}
			}
			HttpClientUtils.closeQuietly(client);
		}
		return result;
	}

	// cbb-token方式，通过远程调用，获取cbb对接令牌
	public static void cbbTokenAuth(Request.Builder builder, Map<String, String> header) {
		Map<String, String> info = LicenseServiceHelper.getProductInfo();
		String productNo = info.get("productNo");
		String prodInstCode = info.get("prodInstCode");
		String softwareCode = info.get("softwareCode");

		// Without an x-report-sourcecode entry the method returns early and no Authorization
		// header is added.
		if (header == null || !header.containsKey("x-report-sourcecode")) {
			log.error("sourceCode not found");
			return;
		}
		String mapKey = String.format("%s_%s_%s_%s", productNo, prodInstCode, softwareCode,
				header.get("x-report-sourcecode"));
		String token = "";
		if (sourceCodeMap.containsKey(mapKey)) {
			token = sourceCodeMap.get(mapKey);
		} else {
			ProductInfo productInfo = new ProductInfo();
			productInfo.setInstanceCode(prodInstCode);
			productInfo.setCode(productNo);
			productInfo.setSwCode(softwareCode);
			productInfo.setAgentCode("agent_platform");
			int retryCount = 0;
			int maxRetries = 3;
			// A token is fetched only on a cache miss, with at most four attempts (retryCount 0 to
			// 3); the loop stops at the first non-empty token, which is then cached.
			while (retryCount <= maxRetries && StringUtils.isEmpty(token)) {
				token = cbbRequestToken(productInfo, retryCount);
				if (StringUtils.isNotEmpty(token)) {
					sourceCodeMap.put(mapKey, token);
				}
				retryCount++;
			}
		}
		builder.addHeader("Authorization", String.format("Bearer %s", token));
	}

	/**
	 * Returns null when the createApp call throws, an empty string when the response has no data,
	 * and otherwise the app secret; the caller's isEmpty check treats null and empty alike.
	 */
	private static String cbbRequestToken(ProductInfo productInfo, int retryCount) {
		if (retryCount != 0) {
			log.warn("CBB createApp request 重试第{}次", retryCount);
		}
		SeedService service = new SeedService();
		String responseToken = "";
		SeedResponseDto seedResponseDto = null;
		try {
			seedResponseDto = service.createApp(productInfo);
		} catch (Exception e) {
			log.error("CBB request error:{}", e.getMessage());
			return null;
		}
		// This reads fields of the response, so a null response from createApp would throw here
		// instead of being retried.
		log.info("CBB请求结果,errorcode:{},description:{},description_cn:{}", seedResponseDto.getErrcode(),
				seedResponseDto.getDescription(), seedResponseDto.getDescription_cn());
		AppInfo appInfo = seedResponseDto.getData();
		if (appInfo != null) {
			responseToken = appInfo.getSecret();
		}
		return responseToken;
	}
	

	// 豆包认证
	public static void doubaoAuth(Request.Builder reqBuilder, String ak, String sk, String modelUrl, String body) {
		try {

			// Splits the URL into scheme, host with port, and path with raw query, which the
			// signer needs separately.
			String[] parseUrl = parseUrl(modelUrl);
			if (null==parseUrl) {
				// This KDBizException is thrown inside the try, so the catch below wraps it in a
				// RuntimeException like every other failure here.
				throw new KDBizException(ResManager.loadKDString("url encode错误", "Authorization_15174999",
						"ai-gai-mindstack"));
			}
			String scheme = parseUrl[0];
			String host = parseUrl[1];
			String rerankPath = parseUrl[2];

			SignableRequest signableRequest = new SignableRequest();
			signableRequest.setMethod("POST");
			signableRequest.setHeader("Accept", "application/json");
			signableRequest.setHeader("Content-Type", "application/json");
			signableRequest.setHeader("Host", host);
			// The body is part of the signature, so the request actually sent must carry the
			// identical body string.
			signableRequest.setEntity(new StringEntity(body, "utf-8"));

			// The path keeps its query, which the builder parses into the parameters that are signed.
			URIBuilder builder = new URIBuilder(rerankPath);
			signableRequest.setUriBuilder(builder);
			builder.setScheme(scheme);
			builder.setHost(host);

			RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(120000).setConnectTimeout(12000)
					.build();
			signableRequest.setConfig(requestConfig);

			// Region and service are fixed strings, so signatures only match endpoints that expect
			// these values.
			Credentials credentials = new Credentials("cn-north-1", "air");
			credentials.setAccessKeyID(ak);
			credentials.setSecretAccessKey(sk);
			ISignerV4 signer = new SignerV4Impl();
			signer.sign(signableRequest, credentials);
			log.info("prepareDouBaoRerankRequest headers:{}", Arrays.stream(signableRequest.getAllHeaders())
					.map(e -> e.getName() + ":" + e.getValue()).collect(Collectors.joining(";\n")));

			// Copies every header the signer produced, including Host and Content-Type, onto the
			// OkHttp builder so the sent request matches what was signed.
			for (Header header : signableRequest.getAllHeaders()) {
				reqBuilder.addHeader(header.getName(), header.getValue());
			}

		} catch (Exception e) {
			log.error("prepareDouBaoRerankRequest error", e);
			throw new RuntimeException(e);
		}
	}

	private static String[] parseUrl(String urlString) {
		try {
			URI uri = new URI(urlString);

			// 获取scheme
			String protocol = uri.getScheme();

			// 获取domain
			String domain = uri.getHost();
			if (uri.getPort() != -1) {
				domain += ":" + uri.getPort();
			}

            // 获取rawpath
			String path = uri.getRawPath();
			if (null !=uri.getQuery()) {
				// The raw query is appended undecoded so percent-encoding matches what is actually
				// sent.
				path += "?" + uri.getRawQuery();
			}
			if (null==path || path.isEmpty()) {
				path = "/";
			}

			return new String[] { protocol, domain, path };

		} catch (URISyntaxException e) {
			log.error("URL格式错误: " + e.getMessage());
			// A malformed URL is logged and signalled by null, which doubaoAuth turns into an
			// exception.
			return null;
		}
	}	
	

}
