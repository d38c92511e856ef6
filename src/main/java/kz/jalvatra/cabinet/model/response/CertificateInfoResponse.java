/*
 * Adds a CertificateInfo to CommonResponse's fields; Lombok @Data generates its accessors, equals
 * and hashCode. The three-argument constructor passes null as CommonResponse's fourth argument.
 */
package kz.jalvatra.cabinet.model.response;

import lombok.Data;

@Data
public class CertificateInfoResponse extends CommonResponse {

    private CertificateInfo certificateInfo;

    public CertificateInfoResponse(String method, String requestId, String code) {
        super(method, requestId, code, null);
    }

    public CertificateInfoResponse(CertificateInfo certificateInfo) {
        this.certificateInfo = certificateInfo;
    }

    public CertificateInfoResponse() {

    }

}
