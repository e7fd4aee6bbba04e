// Licence stand-in for the host's licence check: it always refuses.
package kd.ai.gai.core.helper;

import kd.bos.exception.KDBizException;

public class GPTLicenseHelper {

    public static void checkLic(String feature, long toolId) {
        throw new KDBizException("no licence for feature " + feature + ", tool " + toolId);
    }
}
