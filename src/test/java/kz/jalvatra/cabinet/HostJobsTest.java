/*
 * One Host serves the whole class, and each job is sent synchronously with JobSupport.call and its
 * JSON answer checked. The key file is made once; its distinguished name carries the attributes
 * that the certificate-info test expects to see parsed out. Because every test shares the Host, a
 * test that changes a system property sets it back before ending.
 */
package kz.jalvatra.cabinet;

import static kz.jalvatra.cabinet.JobSupport.assertTimeStampedCms;
import static kz.jalvatra.cabinet.JobSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import standin.Host;

/** The jobs that need no display, each through the host stand-in. */
public class HostJobsTest {

    private static Host host;
    private static File key;
    private static X509Certificate certificate;

    @BeforeClass
    public static void start() throws Exception {
        // SERIALNUMBER and OU values are expected back unchanged, prefix included: iin becomes
        // IIN900101300123 and bin becomes BIN123456789012.
        key = JobSupport.keyFile("k.p12", "secret", "user", "RSA", "CN=ИВАНОВ ИВАН,SURNAME=ИВАНОВ,GIVENNAME=ИВАНОВИЧ,"
                + "SERIALNUMBER=IIN900101300123,O=ТОО Ромашка,OU=BIN123456789012,C=KZ");
        certificate = JobSupport.certificate(key, "secret", "user");
        // Also starts the time-stamp authority on first use and sets tsa.url.
        host = JobSupport.startHost();
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    @Test
    public void bundleStartsAndAnswersItsVersion() throws Exception {
        // The bundle must already be ACTIVE before any job is sent.
        assertEquals(Bundle.ACTIVE, host.getBundle().getState());
        JSONObject answer = call(host, "getTradeCabBundleVersion", "requestId", "7");
        assertEquals("200", answer.getString("code"));
        // The request's requestId is echoed back.
        assertEquals("7", answer.getString("requestId"));
        assertEquals("2.0.0", answer.getString("version"));
    }

    @Test
    public void certificateInfoReadsTheKeyFileAndRefusesAWrongPassword() throws Exception {
        JSONObject answer = call(host, "getCertificateInfo", "requestId", "1", "path", key.getPath(), "password", "secret");
        assertEquals("200", answer.getString("code"));
        JSONObject info = answer.getJSONObject("certificateInfo");
        // The serial number comes back as a decimal string, and the dates as epoch milliseconds of
        // notBefore and notAfter.
        assertEquals(certificate.getSerialNumber().toString(), info.getString("serialNumber"));
        assertEquals(certificate.getNotBefore().getTime(), info.getLong("issuedDate"));
        assertEquals(certificate.getNotAfter().getTime(), info.getLong("expiryDate"));
        assertEquals("RSA", info.getString("algorithm"));
        assertEquals("LEGAL_ENTITY", info.getString("certificateType"));
        // fullName comes from CN, orgName from O, surname from SURNAME and middleName from
        // GIVENNAME.
        assertEquals("ИВАНОВ ИВАН", info.getString("fullName"));
        assertEquals("ТОО Ромашка", info.getString("orgName"));
        assertEquals("BIN123456789012", info.getString("bin"));
        assertEquals("IIN900101300123", info.getString("iin"));
        assertEquals("ИВАНОВ", info.getString("surname"));
        assertEquals("ИВАНОВИЧ", info.getString("middleName"));

        // A wrong password answers 500 with WRONG_PASSWORD as the message and no certificateInfo.
        answer = call(host, "getCertificateInfo", "requestId", "2", "path", key.getPath(), "password", "wrong");
        assertEquals("500", answer.getString("code"));
        assertEquals("WRONG_PASSWORD", answer.optString("message"));
        assertFalse(answer.has("certificateInfo"));
    }

    @Test
    public void signTextV2TimeStampsTheCmsAndFailsWithoutTheAuthority() throws Exception {
        // Non-ASCII text is encoded as UTF-8 and then base64, so the CMS content is compared byte
        // for byte.
        byte[] data = "данные".getBytes(StandardCharsets.UTF_8);
        String base64 = Base64.getEncoder().encodeToString(data);
        JSONObject answer = call(host, "signTextV2", "requestId", "3", "base64data", base64, "path", key.getPath(), "password", "secret");
        assertEquals("200", answer.getString("code"));
        assertTimeStampedCms(answer.getString("message"), data, certificate);

        // Non-null here because startHost set it; setProperty would throw on null in the finally
        // block.
        String url = System.getProperty("tsa.url");
        // A port nothing listens on makes the time-stamp request fail.
        System.setProperty("tsa.url", "http://localhost:" + JobSupport.closedPort() + "/");
        try {
            answer = call(host, "signTextV2", "requestId", "4", "base64data", base64, "path", key.getPath(), "password", "secret");
        } finally {
            System.setProperty("tsa.url", url);
        }
        assertEquals("500", answer.getString("code"));
        // The failure type appears inside the message text.
        assertTrue(answer.getString("message").contains("TIMESTAMP_CREATION_FAILURE"));
    }

    @Test
    public void signXmlV2SignsTheDocumentAndRefusesAWrongPassword() throws Exception {
        // signXmlV2 takes path and password in the request, so no dialog appears.
        JSONObject answer = call(host, "signXmlV2", "requestId", "5", "xml", "<doc><a>1</a></doc>", "path", key.getPath(),
                "password", "secret");
        assertEquals("200", answer.getString("code"));
        assertXmlSignatureVerifies(answer.getString("message"), certificate);

        answer = call(host, "signXmlV2", "requestId", "6", "xml", "<doc/>", "path", key.getPath(), "password", "wrong");
        assertEquals("500", answer.getString("code"));
        assertEquals("WRONG_PASSWORD", answer.optString("message"));
    }

    /**
     * Package-level so that DialogJobsTest can reuse it.
     */
    static void assertXmlSignatureVerifies(String xml, X509Certificate certificate) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed so that getElementsByTagNameNS can find the Signature element in the XML
        // signature namespace.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        // Uses the first Signature element; with none, item(0) is null and the DOMValidateContext
        // constructor throws NullPointerException.
        DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(),
                document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        // validate checks the signature value and every reference digest.
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }
}
