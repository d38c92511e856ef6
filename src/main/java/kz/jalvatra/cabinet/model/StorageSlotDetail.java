/*
 * Extends CommonResponse with the key storage kind and its path, both set with the four common
 * fields by the only constructor.
 */
package kz.jalvatra.cabinet.model;

import kz.jalvatra.cabinet.model.response.CommonResponse;
import kz.gov.pki.kalkan.Storage;
import lombok.Data;

@Data
public class StorageSlotDetail extends CommonResponse {

    private Storage storage;
    private String path;

    public StorageSlotDetail(String method, String requestId, String code, String message, Storage storage, String path) {
        super(method, requestId, code, message);
        this.storage = storage;
        this.path = path;
    }
}
