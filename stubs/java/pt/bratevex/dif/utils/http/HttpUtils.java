/* Stand-in for the web framework (not served by any registry): HTTP helpers: the application's tag, read from the system property
 * "dif.application.tag". */
package pt.bratevex.dif.utils.http;

public class HttpUtils {

    public static String getApplicationTag() {
        return System.getProperty("dif.application.tag", "DIF");
    }
}
