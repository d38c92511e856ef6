/*
 * Groups fixed string values, a version string and several method-name identifiers, as public
 * constants so that every user reads the same literal.
 */
package kz.jalvatra.cabinet.model;

public class Constants {

    public static final String TRADECAB_VERSION = "2.0.0";
    public final static String METHOD_RETRIEVE_VERSION = "getTradeCabBundleVersion";
    public final static String METHOD_OPEN_CERT_CHOOSER_DIALOG_WINDOW = "getCertificatePath";
    public final static String METHOD_RETRIEVE_CERT_INFO = "getCertificateInfo";
    public final static String METHOD_SIGN_TEXT_V2 = "signTextV2";
    public final static String METHOD_SIGN_XML_V2 = "signXmlV2";


}
