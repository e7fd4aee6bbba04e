// Licence stand-in for the platform's licence service: it always refuses, naming no licensed product.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Map;

public class LicenseServiceHelper {

    public static Map<String, String> getProductInfo() {
        return Collections.emptyMap();
    }
}
