// Stand-in for the host's crypto library: a CMS SignedData, held as BouncyCastle's.
package kz.gov.pki.kalkan.jce.provider.cms;

import java.io.IOException;

public class CMSSignedData {

    private final org.bouncycastle.cms.CMSSignedData signedData;

    public CMSSignedData(org.bouncycastle.cms.CMSSignedData signedData) {
        this.signedData = signedData;
    }

    public org.bouncycastle.cms.CMSSignedData toBouncyCastle() {
        return signedData;
    }

    public byte[] getEncoded() throws IOException {
        return signedData.getEncoded();
    }
}
