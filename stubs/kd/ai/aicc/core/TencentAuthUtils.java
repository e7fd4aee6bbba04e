// Stand-in for the host's Tencent Cloud signing helper: the V1 (HmacSHA1) and V3 (TC3-HMAC-SHA256) signatures.
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TencentAuthUtils {

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * Signs host + path + "?" + the body's fields sorted by name as name=value joined by "&";
     * a JSON array or object value stands as its JSON text.
     */
    public static Map<String, String> authHeaderV1(String url, String secretKey, JSONObject body) {
        URI uri = URI.create(url);
        String query = new TreeMap<>(body).entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
        byte[] signature = hmac("HmacSHA1", secretKey.getBytes(StandardCharsets.UTF_8), uri.getHost() + uri.getPath() + "?" + query);
        return Collections.singletonMap("Authorization", Base64.getEncoder().encodeToString(signature));
    }

    /**
     * TC3-HMAC-SHA256 headers for a POST of body.toString() to url; the service is the first
     * label of the host.
     */
    public static Map<String, String> authHeaderV3(String url, String secretId, String secretKey, JSONObject body,
            String version, String action) throws GeneralSecurityException {
        URI uri = URI.create(url);
        String host = uri.getHost();
        String service = host.split("\\.")[0];
        long timestamp = System.currentTimeMillis() / 1000;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = dateFormat.format(new Date(timestamp * 1000));
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();

        String canonicalRequest = "POST\n" + path + "\n\ncontent-type:" + CONTENT_TYPE + "\nhost:" + host
                + "\n\ncontent-type;host\n" + sha256Hex(body.toString());
        String scope = date + "/" + service + "/tc3_request";
        String stringToSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + scope + "\n" + sha256Hex(canonicalRequest);
        byte[] key = hmac("HmacSHA256", ("TC3" + secretKey).getBytes(StandardCharsets.UTF_8), date);
        key = hmac("HmacSHA256", key, service);
        key = hmac("HmacSHA256", key, "tc3_request");
        String signature = hex(hmac("HmacSHA256", key, stringToSign));

        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "TC3-HMAC-SHA256 Credential=" + secretId + "/" + scope
                + ", SignedHeaders=content-type;host, Signature=" + signature);
        headers.put("Content-Type", CONTENT_TYPE);
        headers.put("Host", host);
        headers.put("X-TC-Action", action);
        headers.put("X-TC-Timestamp", String.valueOf(timestamp));
        headers.put("X-TC-Version", version);
        return headers;
    }

    private static byte[] hmac(String algorithm, byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256Hex(String data) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }
}
