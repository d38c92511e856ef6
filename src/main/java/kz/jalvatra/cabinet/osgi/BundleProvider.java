package kz.jalvatra.cabinet.osgi;

import java.security.Provider;

/**
 * The crypto provider that the host registers as a java.security.Provider service.
 */
public enum BundleProvider {
    KALKANCRYPT;

    private Provider provider;

    /**
     * Throws IllegalStateException without a Provider service; until this succeeds getProvider
     * gives null.
     */
    public void discoverProviderService() {
        provider = BundleLog.discoverService(Provider.class);
    }

    public Provider getProvider() {
        return provider;
    }
}
