// Stand-in for the signing host (NCALayer), a plain program: an embedded Felix that exports the
// module API and crypto library stand-ins, org.json and the OSGi log API; a BouncyCastle Provider
// service and a LogService that prints to standard error; the bundle named on the command line,
// installed and started; then one JSON request a line on standard input, handed to the module
// service whose "module" property the request names, and its answer printed on one line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;

import kz.gov.pki.osgi.layer.api.ModuleService;

import org.apache.felix.framework.Felix;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;

public class Host {

    private static final String EXPORTS = "kz.gov.pki.osgi.layer.api,kz.gov.pki.osgi.layer.nlcommons,"
            + "kz.gov.pki.osgi.layer.annotations,kz.gov.pki.kalkan,kz.gov.pki.kalkan.exception,kz.gov.pki.kalkan.asn1.x509,"
            + "kz.gov.pki.kalkan.jce.provider.cms,kz.gov.pki.provider.exception,kz.gov.pki.provider.utils,"
            + "kz.gov.pki.provider.utils.model,kz.gov.pki.reference,org.json;version=20260814.0.0,"
            + "org.osgi.service.log;version=1.3.0";

    private final Framework framework;
    private final Bundle bundle;

    private Host(Framework framework, Bundle bundle) {
        this.framework = framework;
        this.bundle = bundle;
    }

    /** Starts the framework and the bundle at the path, a jar or a folder of classes. */
    public static Host start(String bundlePath) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("host").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, EXPORTS);
        Framework framework = new Felix(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        context.registerService(Provider.class, new BouncyCastleProvider(), null);
        context.registerService(LogService.class, new StandardErrorLog(), null);
        Bundle bundle = context.installBundle("reference:" + new File(bundlePath).getAbsoluteFile().toURI());
        bundle.start();
        return new Host(framework, bundle);
    }

    public Bundle getBundle() {
        return bundle;
    }

    /** Hands one request line to the module it names and gives back the answer. */
    public String request(String line) throws Exception {
        String module = new JSONObject(line).optString("module");
        BundleContext context = framework.getBundleContext();
        ServiceReference<?>[] references = context.getServiceReferences(ModuleService.class.getName(), "(module=" + module + ")");
        if (references == null) {
            return new JSONObject().put("code", "500").put("message", "no module " + module).toString();
        }
        try {
            return ((ModuleService) context.getService(references[0])).process(line, "");
        } finally {
            context.ungetService(references[0]);
        }
    }

    public void stop() throws Exception {
        framework.stop();
        framework.waitForStop(10_000);
    }

    public static void main(String[] args) throws Exception {
        Host host = start(args[0]);
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                out.println(host.request(line));
            }
        }
        host.stop();
        System.exit(0);
    }

    private static class StandardErrorLog implements LogService {

        public void log(int level, String message) {
            log(null, level, message, null);
        }

        public void log(int level, String message, Throwable exception) {
            log(null, level, message, exception);
        }

        public void log(ServiceReference reference, int level, String message) {
            log(reference, level, message, null);
        }

        public void log(ServiceReference reference, int level, String message, Throwable exception) {
            System.err.println("[log " + level + "] " + message);
            if (exception != null) {
                exception.printStackTrace();
            }
        }
    }
}
