// Stand-in for the host's crypto library: where time-stamps are asked for. The URL comes from the
// system property tsa.url; by default it is the stand-in authority's (standin.TimeStampAuthority).
package kz.gov.pki.provider.utils.model;

public class TSAProfile {

    private final String url = System.getProperty("tsa.url", "http://localhost:8189/");

    public String getUrl() {
        return url;
    }
}
