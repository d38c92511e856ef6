// Stand-in for the signing host's module API: the service a module registers to take requests.
package kz.gov.pki.osgi.layer.api;

public interface ModuleService {

    /** Answers one JSON request; addInfo is what the host adds beside it. */
    String process(String jsonString, String addInfo);
}
