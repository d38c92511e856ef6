// Stand-in for the host's crypto library: its own checked failure.
package kz.gov.pki.kalkan.exception;

public class KalkanException extends Exception {

    public KalkanException(String message) {
        super(message);
    }
}
