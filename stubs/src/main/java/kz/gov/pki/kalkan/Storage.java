// Stand-in for the host's crypto library: the kinds of key storage. KAZTOKEN is a hardware token,
// played here by a folder of .p12 files (see KeyStoreUtil.loadSlotList).
package kz.gov.pki.kalkan;

public enum Storage {
    PKCS12(false),
    KAZTOKEN(true);

    private final boolean token;

    Storage(boolean token) {
        this.token = token;
    }

    public String getName() {
        return name();
    }

    public boolean isToken() {
        return token;
    }
}
