/*
 * Every logging call funnels into log, which reads the shared logService field on each call, so
 * discovery may happen at any point after startup. discoverService resolves a service through the
 * context of the bundle that loaded BundleLog, so that bundle must be starting or active;
 * BundleProvider reuses it for its own lookup.
 */
package kz.jalvatra.cabinet.osgi;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * The bundle's log: the host's LogService once discoverLogService has found it, standard error
 * before that.
 */
public enum BundleLog {
    LOG;

    private LogService logService;

    public void discoverLogService() {
        // Throws IllegalStateException when no LogService is registered, leaving the earlier value
        // in place.
        logService = discoverService(LogService.class);
    }

    /**
     * Looks the service up through this bundle's context and throws when the host has none.
     */
    static <T> T discoverService(Class<T> type) {
        BundleContext context = FrameworkUtil.getBundle(BundleLog.class).getBundleContext();
        // With several registered services of the type, the framework returns the highest-ranked
        // one.
        ServiceReference<T> reference = context.getServiceReference(type);
        if (reference == null) {
            throw new IllegalStateException("No " + type.getName() + " service found");
        }
        return context.getService(reference);
    }

    public void info(String message) {
        log(LogService.LOG_INFO, message, null);
    }

    public void debug(String message) {
        log(LogService.LOG_DEBUG, message, null);
    }

    public void error(String message) {
        log(LogService.LOG_ERROR, message, null);
    }

    public void error(String message, Throwable e) {
        log(LogService.LOG_ERROR, message, e);
    }

    private void log(int level, String message, Throwable e) {
        if (logService != null) {
            logService.log(level, message, e);
            return;
        }
        // The fallback does not print the level, so debug, info and error lines look alike.
        System.err.println(message);
        if (e != null) {
            e.printStackTrace();
        }
    }
}
