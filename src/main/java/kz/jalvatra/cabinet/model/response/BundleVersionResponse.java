/*
 * A CommonResponse that adds a version string, filled along with the common fields by its only
 * constructor.
 */
package kz.jalvatra.cabinet.model.response;

import lombok.Data;

@Data
public class BundleVersionResponse extends CommonResponse {

    private String version;

    public BundleVersionResponse(String method, String requestId, String code, String message, String version) {
        super(method, requestId, code, message);
        this.version = version;
    }
}
