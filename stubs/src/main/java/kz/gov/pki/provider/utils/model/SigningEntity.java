// Stand-in for the host's crypto library: a private key with its certificate chain.
package kz.gov.pki.provider.utils.model;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

public class SigningEntity {

    private final PrivateKey key;
    private final List<Certificate> certificateChain;

    public SigningEntity(PrivateKey key, List<Certificate> certificateChain) {
        this.key = key;
        this.certificateChain = certificateChain;
    }

    public PrivateKey getKey() {
        return key;
    }

    public List<Certificate> getCertificateChain() {
        return certificateChain;
    }
}
