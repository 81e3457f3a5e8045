/* Stand-in for the web framework (not served by any registry): date formatting. */
package pt.bratevex.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String simpleDateTimeToString(Date date) {
        return date == null ? "" : new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(date);
    }

    public static String simpleDateToString(Date date) {
        return date == null ? "" : new SimpleDateFormat("dd-MM-yyyy").format(date);
    }
}
