/*
 * Module entry point: process passes the JSON string to a CommonInvoker built over one
 * FHSSignClassV2 and returns its result; addInfo is not passed on.
 */
package kz.jalvatra.cabinet.services;

import kz.jalvatra.cabinet.services.ncalayer.FHSSignClassV2;
import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.gov.pki.osgi.layer.nlcommons.CommonInvoker;

public class FHSCabinetSignerService implements ModuleService {

    private final CommonInvoker invoker;

    public FHSCabinetSignerService() {
        this.invoker = new CommonInvoker(new FHSSignClassV2());
    }

    @Override
    public String process(String jsonString, String addInfo) {
        return invoker.invoke(jsonString);
    }
}
