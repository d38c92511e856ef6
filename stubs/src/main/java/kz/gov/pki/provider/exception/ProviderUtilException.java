// Stand-in for the host's crypto library: a utility's failure, with its code.
package kz.gov.pki.provider.exception;

public class ProviderUtilException extends Exception {

    private final ProviderUtilExceptionCode code;

    public ProviderUtilException(ProviderUtilExceptionCode code, Throwable cause) {
        super(code + ": " + cause, cause);
        this.code = code;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }
}
