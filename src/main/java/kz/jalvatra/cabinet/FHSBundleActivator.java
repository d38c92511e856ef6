/*
 * Starts the bundle by looking up the crypto provider and log services, then registering an
 * FHSCabinetSignerService under the ModuleService interface with a "module" property. Any failure
 * during start is logged and rethrown as IllegalStateException, so the framework does not mark the
 * bundle started. Stop does nothing.
 */
package kz.jalvatra.cabinet;

import java.util.Hashtable;

import kz.jalvatra.cabinet.osgi.BundleLog;
import kz.jalvatra.cabinet.osgi.BundleProvider;
import kz.jalvatra.cabinet.services.FHSCabinetSignerService;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator point.
 */
public class FHSBundleActivator implements BundleActivator {

    /*
    * Starting tasks for plugin
    * init external libs
    */
    @Override
    public void start(BundleContext bundleContext) throws Exception {
        try {
            // Both lookups run before registration, so the service is not published if either of
            // them throws.
            BundleProvider.KALKANCRYPT.discoverProviderService();
            BundleLog.LOG.discoverLogService();

            // Register the module service.
            Hashtable<String, String> props = new Hashtable<String, String>();
            // Service property that a lookup can filter on to pick this module out among
            // ModuleService registrations.
            props.put("module", "kz.jalvatra.cabinet.FHSCabinetSigner");
            bundleContext.registerService(ModuleService.class.getName(), new FHSCabinetSignerService(), props);
        } catch (Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            // The caught exception is logged but not chained into this one, so only the log holds
            // its cause.
            throw new IllegalStateException("Can not start bundle SampleBundle!");
        }
    }

    /**
     * Empty because the framework itself unregisters a bundle's services when the bundle stops.
     */
    @Override
    public void stop(BundleContext bundleContext) throws Exception {

    }
}
