/*
 * Checked exception that carries an ExceptionTypes value telling callers which step of the signing
 * flow failed, each type with its own numeric code.
 */
package kz.jalvatra.cabinet.exceptions;

/**
 * Exception provide information for EDS process
 */
public class FHSSignException extends Exception {

    private ExceptionTypes exceptionTypes;

    /**
     * Wraps a cause. The message then comes from the cause's toString.
     */
    public FHSSignException(ExceptionTypes exceptionTypes, Exception e) {
        super(e);
        this.exceptionTypes = exceptionTypes;
    }

    public FHSSignException(ExceptionTypes exceptionTypes) {
        // Without a cause, the constant's name serves as the message, e.g. "WRONG_PASSWORD".
        super(exceptionTypes.name());
        this.exceptionTypes = exceptionTypes;
    }

    public ExceptionTypes getExceptionTypes() {
        return exceptionTypes;
    }

    /**
     * Exception types
     */
    public static enum ExceptionTypes {
        /**
         * Codes run 1 to 12 in declaration order and are returned by getCode.
         */
        CANCEL(1),
        SIGN_XML_FILED(2),
        SIGN_PLAIN_DATA_FAILED(3),
        TOKEN_NOT_FOUND(4),
        WRONG_PASSWORD(5),
        DOWNLOAD_FILE_EXCEPTION(6),
        OTHER(7),
        CHECK_FILE_EXIST_ERROR(8),
        UPLOAD_FILE_EXCEPTION(9),
        UPLOAD_FILE_NOT_FOUND(10),
        TIMESTAMP_CREATION_FAILURE(11),
        KEY_ENTRY_NOT_SELECTED(12);

        private int code;

        private ExceptionTypes(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

}
