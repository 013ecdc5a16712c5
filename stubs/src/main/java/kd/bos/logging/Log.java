// Stand-in for the host platform (kd.bos): a logger over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    /**
     * Every {} here gets args[0]; the host's logger fills each {} with its own argument.
     */
    public void info(String message, Object... args) {
        logger.info(args.length == 0 ? message : message.replace("{}", String.valueOf(args[0])));
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
    }
}
