/* Stand-in for the web framework (not served by any registry): the framework's logger. */
package pt.bratevex.dif.utils.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DIFLogger {

    public static Logger getLogger() {
        return LoggerFactory.getLogger("DIF");
    }
}
