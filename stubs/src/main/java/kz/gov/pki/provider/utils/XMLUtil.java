// Stand-in for the host's crypto library: enveloped XML signatures, made with javax.xml.crypto.
package kz.gov.pki.provider.utils;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.model.SigningEntity;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLUtil {

    /** Signs the whole document with an enveloped signature that carries the signer's certificate. */
    public static String createXmlSignature(SigningEntity signingEntity, String xml, Provider provider) throws ProviderUtilException {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            Document document = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                    List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
            String signatureMethod = signingEntity.getKey().getAlgorithm().equals("EC")
                    ? SignatureMethod.ECDSA_SHA256 : SignatureMethod.RSA_SHA256;
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(signatureMethod, null), List.of(reference));
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            X509Certificate certificate = (X509Certificate) signingEntity.getCertificateChain().get(0);
            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(certificate))));

            DOMSignContext context = new DOMSignContext(signingEntity.getKey(), document.getDocumentElement());
            // The JDK's XML signature takes the JCA provider that signs from this property.
            context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", provider);
            factory.newXMLSignature(signedInfo, keyInfo).sign(context);

            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNATURE_CREATION_FAILURE, e);
        }
    }
}
