/*
 * Certificate details as plain fields with Lombok accessors; issuedDate and expiryDate hold epoch
 * milliseconds, as HostJobsTest checks.
 */
package kz.jalvatra.cabinet.model.response;

import lombok.Data;

@Data
public class CertificateInfo {

    private String serialNumber;
    private long issuedDate;
    private long expiryDate;
    private String algorithm;
    private String certificateType;
    private String fullName;
    private String orgName;
    private String bin;
    private String iin;
    private String surname;
    private String middleName;
}
