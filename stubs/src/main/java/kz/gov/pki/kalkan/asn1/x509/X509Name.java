// Stand-in for the host's crypto library: a distinguished name and its attribute identifiers.
package kz.gov.pki.kalkan.asn1.x509;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class X509Name {

    public static final String CN = BCStyle.CN.getId();
    public static final String O = BCStyle.O.getId();
    public static final String OU = BCStyle.OU.getId();
    public static final String SERIALNUMBER = BCStyle.SERIALNUMBER.getId();
    public static final String SURNAME = BCStyle.SURNAME.getId();
    public static final String G = BCStyle.GIVENNAME.getId();

    private final X500Name name;

    public X509Name(X500Name name) {
        this.name = name;
    }

    public X500Name toX500Name() {
        return name;
    }
}
