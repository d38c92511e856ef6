/*
 * Exposes NCALayer-callable operations that each parse a JSON argument string, read fields such as
 * requestId, path and password, and return a response object holding the method name, the
 * requestId, a status code string and a message. Certificate info, text signing and XML signing
 * all obtain their key through getSigningEntityV2, which loads a PKCS12 key entry via
 * ServiceSource and opens it with the KalkanCrypt provider. Those three start their response at
 * "500" and log caught exceptions, putting the exception message in the response instead of
 * throwing. getCertificatePath lets the user pick a P12 file through a Swing dialog and returns
 * its path.
 */
package kz.jalvatra.cabinet.services.ncalayer;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.swing.JFrame;

import kz.jalvatra.cabinet.common.ServiceSource;
import kz.jalvatra.cabinet.exceptions.FHSSignException;
import kz.jalvatra.cabinet.gui.filechooser.FileChooser;
import kz.jalvatra.cabinet.gui.filechooser.FileChooserDialog;
import kz.jalvatra.cabinet.gui.util.GUITools;
import kz.jalvatra.cabinet.model.Constants;
import kz.jalvatra.cabinet.model.KeyEntry;
import kz.jalvatra.cabinet.model.StorageSlotDetail;
import kz.jalvatra.cabinet.model.TokenDetail;
import kz.jalvatra.cabinet.model.response.BundleVersionResponse;
import kz.jalvatra.cabinet.model.response.CertificateInfo;
import kz.jalvatra.cabinet.model.response.CertificateInfoResponse;
import kz.jalvatra.cabinet.model.response.CommonResponse;
import kz.jalvatra.cabinet.osgi.BundleLog;
import kz.jalvatra.cabinet.osgi.BundleProvider;
import kz.jalvatra.cabinet.util.DateUtils;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.osgi.layer.annotations.NCALayerClass;
import kz.gov.pki.osgi.layer.annotations.NCALayerMethod;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.provider.utils.XMLUtil;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;

import org.json.JSONObject;

/**
 * Declares no fields of its own, so each call here depends only on its JSON arguments and, for
 * getCertificatePath, the user's choice in the dialog.
 */
@NCALayerClass
public class FHSSignClassV2 extends FHSSignClass {

  @NCALayerMethod
  public BundleVersionResponse getTradeCabBundleVersion(String jsonArgsString) {

    // optString yields an empty string when the key is missing, so the echoed requestId can be
    // empty but not null.
    JSONObject args = new JSONObject(jsonArgsString);
    String requestId = args.optString("requestId");
    BundleLog.LOG.info("getTradeCabBundleVersion is invoked with requestId=" + requestId);

    // Has no failure branch: the answer is always code "200" with the bundled version constant.
    return new BundleVersionResponse("getTradeCabBundleVersion", requestId, "200", "OK", Constants.TRADECAB_VERSION);
  }

  @NCALayerMethod
  public StorageSlotDetail getCertificatePath(String jsonArgsString) {

    JSONObject args = new JSONObject(jsonArgsString);
    String requestId = args.optString("requestId");
    BundleLog.LOG.info("getCertificatePath is invoked with requestId=" + requestId);

    // A fresh JFrame serves as the dialog owner; the dialog is limited to P12 files and titled
    // from the resource bundle.
    FileChooserDialog fileChooserDialog = new FileChooserDialog(new JFrame(), FileChooser.FileType.P12, "",
        GUITools.getResourceBundle().getString("form.main_dialog.select_certificate"));

    String path = fileChooserDialog.getSelectedFilePath();
    // A null path means the dialog closed without a choice, answered as "500" with the CANCEL type
    // name as message and a null path.
    if (path == null) {
      return new StorageSlotDetail("getCertificatePath", requestId, "500", FHSSignException.ExceptionTypes.CANCEL.name(), Storage.PKCS12, null);
    }

    return new StorageSlotDetail("getCertificatePath", requestId, "200", "OK", Storage.PKCS12, path);
  }

  @NCALayerMethod
  public CertificateInfoResponse getCertificateInfo(String jsonArgsString) {

    JSONObject args = new JSONObject(jsonArgsString);
    String requestId = args.optString("requestId");
    String path = args.optString("path");
    // A missing password becomes an empty string, so toCharArray below yields an empty array
    // rather than failing.
    String password = args.optString("password");
    BundleLog.LOG.info("getCertificateInfo is invoked with requestId=" + requestId);

    CertificateInfoResponse response = new CertificateInfoResponse("getCertificateInfo", requestId, "500");
    try {
      SigningEntity signingEntity = getSigningEntityV2(new TokenDetail(Storage.PKCS12, path), password.toCharArray());

      // A null entity means ServiceSource found no key entry; the response goes back still "500"
      // with no message set here.
      if (signingEntity == null) {
        return response;
      }

      // The first element of the chain is taken as the signer's own certificate.
      X509Certificate certificate = (X509Certificate) signingEntity.getCertificateChain().get(0);
      CertificateInfo certificateInfo = new CertificateInfo();
      // The code becomes "200" before the fields below are read; an exception thrown after this
      // point reaches a catch that replaces only the message.
      response.setCode("200");
      response.setMessage("OK");
      certificateInfo.setSerialNumber(String.valueOf(certificate.getSerialNumber()));
      certificateInfo.setIssuedDate(DateUtils.convertDateToTimestamp(certificate.getNotBefore()));
      certificateInfo.setExpiryDate(DateUtils.convertDateToTimestamp(certificate.getNotAfter()));
      certificateInfo.setAlgorithm(signingEntity.getKey().getAlgorithm());
      certificateInfo.setCertificateType(X509Util.getKNCACertificateType(certificate));
      // Each getRdn call with index 0 takes the first value of that attribute in the subject DN:
      // CN, O, OU, SERIALNUMBER, SURNAME and G fill fullName, orgName, bin, iin, surname and
      // middleName.
      certificateInfo.setFullName(X509Util.getRdn(X509Util.getSubjectDN(certificate), X509Name.CN, 0));
      certificateInfo.setOrgName(X509Util.getRdn(X509Util.getSubjectDN(certificate), X509Name.O, 0));
      certificateInfo.setBin(X509Util.getRdn(X509Util.getSubjectDN(certificate), X509Name.OU, 0));
      certificateInfo.setIin(X509Util.getRdn(X509Util.getSubjectDN(certificate), X509Name.SERIALNUMBER, 0));
      certificateInfo.setSurname(X509Util.getRdn(X509Util.getSubjectDN(certificate), X509Name.SURNAME, 0));
      certificateInfo.setMiddleName(X509Util.getRdn(X509Util.getSubjectDN(certificate), X509Name.G, 0));
      response.setCertificateInfo(certificateInfo);

    } catch (ProviderUtilException e) {
      // The provider's error code is put in front of the message so the caller sees both.
      BundleLog.LOG.error("getCertificateInfo error(ProviderUtilException). Code: " + e.getCode() + ", message:", e);
      response.setMessage("error code:" + e.getCode() + ", error message" + e.getMessage());

    } catch (FHSSignException e) {
      BundleLog.LOG.error("getCertificateInfo error(FHSSignException):", e);
      response.setMessage(e.getMessage());

    } catch (Exception e) {
      BundleLog.LOG.error("getCertificateInfo error(Exception):", e);
      response.setMessage(e.getMessage());
    }

    return response;
  }

  @NCALayerMethod
  public CommonResponse signTextV2(String jsonArgsString) {

    JSONObject args = new JSONObject(jsonArgsString);
    String requestId = args.optString("requestId");
    String base64Data = args.optString("base64data");
    String path = args.optString("path");
    String password = args.optString("password");
    BundleLog.LOG.info("signTextV2 is invoked with requestId=" + requestId);

    CommonResponse response = new CommonResponse("signTextV2", requestId, "500", null);
    try {
      SigningEntity signingEntity = getSigningEntityV2(new TokenDetail(Storage.PKCS12, path), password.toCharArray());

      if (signingEntity == null) {
        // As in getCertificateInfo, no key entry leaves a "500" response with no message.
        return response;
      }

      // A missing base64data decodes to an empty array and is signed as such; malformed Base64
      // throws IllegalArgumentException, which the generic catch turns into the message.
      CMSSignedData cms = CMSUtil.createCAdES(signingEntity, Base64.getDecoder().decode(base64Data), false, false, BundleProvider.KALKANCRYPT.getProvider());
      // Adds a timestamp using a default TSAProfile; the returned object replaces the unstamped
      // one.
      cms = CMSUtil.applyCAdEST(cms, signingEntity, new TSAProfile(), BundleProvider.KALKANCRYPT.getProvider());

      response.setCode("200");
      // On success the message carries the whole CMS structure, Base64-encoded, not a status text.
      response.setMessage(Base64.getEncoder().encodeToString(cms.getEncoded()));

    } catch (ProviderUtilException e) {
      BundleLog.LOG.error("signTextV2 error(ProviderUtilException). Code: " + e.getCode() + ", message:", e);
      response.setMessage("error code:" + e.getCode() + ", error message" + e.getMessage());

    } catch (FHSSignException e) {
      BundleLog.LOG.error("signTextV2 error(FHSSignException):", e);
      response.setMessage(e.getMessage());

    } catch (Exception e) {
      BundleLog.LOG.error("signTextV2 error(Exception):", e);
      response.setMessage(e.getMessage());
    }

    return response;
  }

  @NCALayerMethod
  public CommonResponse signXmlV2(String jsonArgsString) {

    JSONObject args = new JSONObject(jsonArgsString);
    String requestId = args.optString("requestId");
    // Unlike the other fields, getString throws JSONException when "xml" is absent, and since this
    // runs outside the try, that exception reaches the caller.
    String xml = args.getString("xml");
    String path = args.optString("path");
    String password = args.optString("password");
    BundleLog.LOG.info("signXmlV2 is invoked with requestId=" + requestId);

    CommonResponse response = new CommonResponse("signXmlV2", requestId, "500", null);
    try {
      SigningEntity signingEntity = getSigningEntityV2(new TokenDetail(Storage.PKCS12, path), password.toCharArray());

      // Here a missing key entry becomes a KEY_ENTRY_NOT_SELECTED exception, so the response gets
      // that exception's message instead of none.
      if (signingEntity == null) {
        throw new FHSSignException(FHSSignException.ExceptionTypes.KEY_ENTRY_NOT_SELECTED);
      }

      String signedXml = XMLUtil.createXmlSignature(signingEntity, xml, BundleProvider.KALKANCRYPT.getProvider());
      response.setCode("200");
      response.setMessage(signedXml);

    } catch (FHSSignException e) {
      BundleLog.LOG.error("signXmlV2 error(FHSSignException):", e);
      response.setMessage(e.getMessage());

    } catch (ProviderUtilException e) {
      BundleLog.LOG.error("signXmlV2 error(ProviderUtilException):", e);
      // This catch puts in only the exception message, with no error-code prefix.
      response.setMessage(e.getMessage());

    } catch (Exception e) {
      BundleLog.LOG.error("signXmlV2 error(Exception):", e);
      response.setMessage(e.getMessage());
    }

    return response;
  }

  /**
   * Uses one password to read the PKCS12 entry, open the key store and recover the private key.
   * Returns null only when ServiceSource yields no key entry; every failure is thrown.
   */
  private SigningEntity getSigningEntityV2(TokenDetail tokenDetail, char[] password)
      throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, NoSuchProviderException, ProviderUtilException, UnrecoverableKeyException, FHSSignException {
    KeyEntry keyEntry = null;
    SigningEntity signingEntity = null;

    try {
      keyEntry = ServiceSource.getPKCS12KeyEntry(tokenDetail, password);
      if (keyEntry != null) {
        // The key store is rebuilt from the entry's storage type and container so KeyStoreUtil can
        // fetch the key by its id.
        KeyStore ks = KeyStoreUtil.getKeyStore(keyEntry.getStorage(), keyEntry.getContainer(), password, BundleProvider.KALKANCRYPT.getProvider());
        signingEntity = KeyStoreUtil.getSigningEntity(ks, keyEntry.getKeyId(), password);
      }

    }
    catch (Exception e) {
      BundleLog.LOG.error("ERROR(getSigningEntityV2):" + e.getMessage() + "\r\n", e);
      // Writes the same trace to standard error as well as to the bundle log.
      e.printStackTrace();
      // Rethrowing the same object keeps its real type, so callers' ProviderUtilException and
      // FHSSignException catches still match it.
      throw e;
    }
    return signingEntity;
  }

}
