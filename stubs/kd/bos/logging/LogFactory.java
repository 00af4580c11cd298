package kd.bos.logging;

import java.util.logging.Logger;

/**
 * Stand-in for the host platform: logs over java.util.logging.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return Logger.getLogger(type.getName())::info;
    }
}
