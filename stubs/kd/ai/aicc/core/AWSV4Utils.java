// Stand-in for the host's AWS Signature V4 helper: hands the signing on to the AWS SDK v2 signer.
package kd.ai.aicc.core;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import software.amazon.awssdk.http.ContentStreamProvider;
import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.http.SdkHttpRequest;
import software.amazon.awssdk.http.auth.aws.signer.AwsV4HttpSigner;
import software.amazon.awssdk.http.auth.spi.signer.SignedRequest;
import software.amazon.awssdk.identity.spi.AwsCredentialsIdentity;

public class AWSV4Utils {

    /**
     * Headers for a POST of payload to url. The URL's host names the service, then the region,
     * e.g. "bedrock-runtime.us-east-1.amazonaws.com".
     */
    public static Map<String, String> authHeader(String url, String ak, String sk, String payload) {
        URI uri = URI.create(url);
        String[] labels = uri.getHost().split("\\.");
        SdkHttpRequest request = SdkHttpRequest.builder().method(SdkHttpMethod.POST).uri(uri).build();
        SignedRequest signed = AwsV4HttpSigner.create().sign(r -> r
                .identity(AwsCredentialsIdentity.create(ak, sk))
                .request(request)
                .payload(ContentStreamProvider.fromUtf8String(payload))
                .putProperty(AwsV4HttpSigner.SERVICE_SIGNING_NAME, labels[0])
                .putProperty(AwsV4HttpSigner.REGION_NAME, labels[1]));
        Map<String, String> headers = new LinkedHashMap<>();
        signed.request().forEachHeader((name, values) -> headers.put(name, values.get(0)));
        return headers;
    }
}
