// Stand-in for the host's crypto library: one key of a key storage and its certificate.
package kz.gov.pki.reference;

import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.provider.utils.X509Util;

public class KeyStoreEntry {

    private final String keyId;
    private final String algorithm;
    private final X509Certificate x509Certificate;

    public KeyStoreEntry(String keyId, String algorithm, X509Certificate x509Certificate) {
        this.keyId = keyId;
        this.algorithm = algorithm;
        this.x509Certificate = x509Certificate;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    public String getSubjectCn() {
        return X509Util.getRdn(X509Util.getSubjectDN(x509Certificate), X509Name.CN, 0);
    }

    public String getSerialNumber() {
        return x509Certificate == null ? null : x509Certificate.getSerialNumber().toString(16);
    }
}
