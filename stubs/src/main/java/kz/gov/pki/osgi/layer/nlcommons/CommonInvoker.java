// Stand-in for the signing host's module API: calls the @NCALayerMethod that a request names.
package kz.gov.pki.osgi.layer.nlcommons;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kz.gov.pki.osgi.layer.annotations.NCALayerMethod;

import org.json.JSONObject;

public class CommonInvoker {

    private final Object target;

    public CommonInvoker(Object target) {
        this.target = target;
    }

    /**
     * Hands the whole request to the target's public method named by its "method" field and
     * answers with the returned bean as JSON; an unknown method or a failing call answers 500.
     */
    public String invoke(String jsonString) {
        try {
            String name = new JSONObject(jsonString).optString("method");
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(NCALayerMethod.class)) {
                    return new JSONObject(method.invoke(target, jsonString)).toString();
                }
            }
            return error("unknown method: " + name);
        } catch (InvocationTargetException e) {
            return error(String.valueOf(e.getCause()));
        } catch (Exception e) {
            return error(e.toString());
        }
    }

    private static String error(String message) {
        return new JSONObject().put("code", "500").put("message", message).toString();
    }
}
