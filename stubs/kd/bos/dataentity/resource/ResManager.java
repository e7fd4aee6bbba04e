// Stand-in for the platform's resource manager: gives the text itself, with no translations.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }
}
