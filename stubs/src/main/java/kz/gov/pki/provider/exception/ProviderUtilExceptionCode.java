// Stand-in for the host's crypto library: why one of its utilities failed.
package kz.gov.pki.provider.exception;

public enum ProviderUtilExceptionCode {
    WRONG_KEYSTORE_PASSWORD,
    SIGNATURE_CREATION_FAILURE,
    TIMESTAMP_CREATION_FAILURE
}
