// Stand-in for the host's crypto library: CAdES signatures, made with BouncyCastle. The
// time-stamp comes from the authority at the TSAProfile's URL (standin.TimeStampAuthority here).
package kz.gov.pki.provider.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

public class CMSUtil {

    /**
     * Signs the data with a signing-certificate-v2 attribute. A detached signature leaves the data
     * out; withChain adds the signer's whole chain, else only its certificate.
     */
    public static CMSSignedData createCAdES(SigningEntity signingEntity, byte[] data, boolean detached, boolean withChain,
            Provider provider) throws ProviderUtilException {
        try {
            X509Certificate certificate = (X509Certificate) signingEntity.getCertificateChain().get(0);
            byte[] certificateHash = MessageDigest.getInstance("SHA-256", provider).digest(certificate.getEncoded());
            Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(new ESSCertIDv2(certificateHash))));
            String keyAlgorithm = signingEntity.getKey().getAlgorithm();
            String algorithm = "SHA256with" + (keyAlgorithm.equals("EC") ? "ECDSA" : keyAlgorithm);

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signingCertificate)))
                    .build(new JcaContentSignerBuilder(algorithm).setProvider(provider).build(signingEntity.getKey()), certificate));
            List<Certificate> certificates = withChain ? signingEntity.getCertificateChain() : List.of(certificate);
            generator.addCertificates(new JcaCertStore(certificates));
            return new CMSSignedData(generator.generate(new CMSProcessableByteArray(data), !detached));
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNATURE_CREATION_FAILURE, e);
        }
    }

    /** Adds to each signer a signature-time-stamp over its signature from the profile's authority. */
    public static CMSSignedData applyCAdEST(CMSSignedData cms, SigningEntity signingEntity, TSAProfile tsaProfile, Provider provider)
            throws ProviderUtilException {
        try {
            List<SignerInformation> signers = new ArrayList<>();
            for (SignerInformation signer : cms.toBouncyCastle().getSignerInfos().getSigners()) {
                byte[] digest = MessageDigest.getInstance("SHA-256", provider).digest(signer.getSignature());
                TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
                requestGenerator.setCertReq(true);
                TimeStampRequest request = requestGenerator.generate(TSPAlgorithms.SHA256, digest,
                        new BigInteger(64, new SecureRandom()));
                TimeStampResponse response = askAuthority(tsaProfile.getUrl(), request.getEncoded());
                response.validate(request);
                ASN1Primitive token = response.getTimeStampToken().toCMSSignedData().toASN1Structure().toASN1Primitive();
                Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(token));
                signers.add(SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(attribute)));
            }
            return new CMSSignedData(org.bouncycastle.cms.CMSSignedData.replaceSigners(cms.toBouncyCastle(),
                    new SignerInformationStore(signers)));
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TIMESTAMP_CREATION_FAILURE, e);
        }
    }

    private static TimeStampResponse askAuthority(String url, byte[] request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        try (InputStream in = connection.getInputStream()) {
            return new TimeStampResponse(in);
        }
    }
}
