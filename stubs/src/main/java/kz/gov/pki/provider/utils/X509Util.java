// Stand-in for the host's crypto library: reading names and kinds off certificates.
package kz.gov.pki.provider.utils;

import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.asn1.x509.X509Name;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

public class X509Util {

    public static X509Name getSubjectDN(X509Certificate certificate) {
        return new X509Name(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()));
    }

    /** The index-th value of the attribute in the name, or null when it has fewer. */
    public static String getRdn(X509Name name, String attribute, int index) {
        RDN[] rdns = name.toX500Name().getRDNs(new ASN1ObjectIdentifier(attribute));
        return index < rdns.length ? ((ASN1String) rdns[index].getFirst().getValue()).getString() : null;
    }

    /** A legal entity's certificate names its BIN in OU; any other is an individual's. */
    public static String getKNCACertificateType(X509Certificate certificate) {
        String bin = getRdn(getSubjectDN(certificate), X509Name.OU, 0);
        return bin != null && bin.startsWith("BIN") ? "LEGAL_ENTITY" : "INDIVIDUAL";
    }
}
