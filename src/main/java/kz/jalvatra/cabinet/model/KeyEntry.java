/*
 * Wraps a key-store entry together with the token it came from and precomputes display data from
 * its certificate. The constructor copies id, algorithm and certificate into the superclass and,
 * only when a certificate is present, reads the organization name, formats the validity period and
 * records whether the certificate is outside its validity window. getTooltip and toString render
 * this data for display. getStorage and getContainer forward to the TokenDetail so that callers
 * can reopen the key store. Equality and hashing use the token, key id and serial number. current
 * is a flag that only callers set.
 */
package kz.jalvatra.cabinet.model;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TimeZone;

import kz.jalvatra.cabinet.gui.util.GUITools;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.reference.KeyStoreEntry;

public class KeyEntry extends KeyStoreEntry {

    private TokenDetail tokenDetail;
    /**
     * Stays null when the entry has no certificate.
     */
    private String period;
    /**
     * Set to true both for expired and for not-yet-valid certificates.
     */
    private boolean expired = false;
    private boolean current = false;
    private String orgName;

    public KeyEntry(KeyStoreEntry keyStoreEntry, TokenDetail tokenDetail) throws CertificateException {

        super(keyStoreEntry.getKeyId(), keyStoreEntry.getAlgorithm(), keyStoreEntry.getX509Certificate());
        this.tokenDetail = tokenDetail;
        if (getX509Certificate() != null) {
            // Takes the first (index 0) O value of the subject DN.
            orgName = X509Util.getRdn(X509Util.getSubjectDN(getX509Certificate()), X509Name.O, 0);
            // Gives text shaped like "dd.MM.yyyy (HH:mm) - dd.MM.yyyy (HH:mm)" from notBefore and
            // notAfter.
            period = parseDateToString(getX509Certificate().getNotBefore())
                    + " - "
                    + parseDateToString(getX509Certificate().getNotAfter());

            try {
                // Checks against the current time; either exception marks the entry, and the
                // constructor still completes.
                getX509Certificate().checkValidity();

            } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
                expired = true;
            }

        }
    }

    public Storage getStorage() {
        return tokenDetail.getStorage();
    }

    public String getContainer() {
        return tokenDetail.getEntryName();
    }

    private String parseDateToString(Date date) {
        if (date == null) {
            return null;
        }
        // The zone is fixed, so the times shown do not depend on the machine's own time zone.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy (HH:mm)");
        df.setTimeZone(TimeZone.getTimeZone("Asia/Almaty"));
        return df.format(date);
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    /**
     * The HTML wrapper lets a Swing tooltip render the <br/> line breaks; without a certificate
     * only the algorithm, a dash and the key id are shown.
     */
    public String getTooltip() {
        StringBuilder sb = new StringBuilder("<HTML>");
        ResourceBundle b = GUITools.getResourceBundle();
        sb.append(b.getString("form.main_dialog.cert_type")).append(" : ").append(getAlgorithm()).append("<br/> ");
        if (getX509Certificate() == null) {
            sb.append("—").append("<br/>");
            sb.append("keyId : ").append(getKeyId());
        } else {
            sb.append(b.getString("form.main_dialog.owner_name")).append(getSubjectCn()).append("<br/>");
            sb.append(b.getString("form.main_dialog.cert_date")).append(period).append("<br/>");
            sb.append("keyId : ").append(getKeyId()).append("<br/>");
            sb.append(b.getString("form.main_dialog.serial_num")).append(getSerialNumber()).append("<br/>");
            sb.append(b.getString("form.main_dialog.org_name")).append(orgName);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getAlgorithm()).append(" : ");
        if (getX509Certificate() == null) {
            sb.append("—").append(":");
            sb.append(getKeyId());
        } else {
            sb.append(getSubjectCn()).append(":");
            // The "<@>" suffix is appended only in the branch where a certificate is present.
            sb.append(getKeyId()).append("<@>");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final KeyEntry that = (KeyEntry) obj;
        // Two entries with the same key id and serial number on different tokens are not equal;
        // hashCode uses the same three values.
        return Objects.equals(this.tokenDetail, that.tokenDetail)
                && Objects.equals(this.getKeyId(), that.getKeyId())
                && Objects.equals(this.getSerialNumber(), that.getSerialNumber());
    }

    @Override
    public int hashCode() {
        return Objects.hash(tokenDetail, getKeyId(), getSerialNumber());
    }
}
