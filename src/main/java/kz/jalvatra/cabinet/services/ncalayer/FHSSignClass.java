/*
 * Exposes three signing calls through layer annotations. signXml signs a given XML document;
 * signFile and signText build CMS (CAdES) signatures, of a downloaded file and of base64 input
 * respectively, and add a timestamp with applyCAdEST. Each call parses its JSON arguments, then
 * gets a key through getSigningEntity, which asks the user through Swing dialogs. It then signs
 * with the KALKANCRYPT provider. Each response starts with code "500" and switches to "200" with
 * the result only after signing succeeds. On any caught failure the user sees an error dialog and
 * the "500" response is returned without a result.
 */
package kz.jalvatra.cabinet.services.ncalayer;

import java.awt.Frame;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;

import kz.jalvatra.cabinet.common.ServiceSource;
import kz.jalvatra.cabinet.exceptions.FHSSignException;
import kz.jalvatra.cabinet.gui.CertificateDialog;
import kz.jalvatra.cabinet.gui.GUIFabric;
import kz.jalvatra.cabinet.gui.MainDialog;
import kz.jalvatra.cabinet.gui.MessageDialog;
import kz.jalvatra.cabinet.gui.filechooser.FileChooser;
import kz.jalvatra.cabinet.gui.filechooser.FileChooserDialog;
import kz.jalvatra.cabinet.gui.util.GUITools;
import kz.jalvatra.cabinet.model.KeyEntry;
import kz.jalvatra.cabinet.model.ResponseMessage;
import kz.jalvatra.cabinet.model.TokenDetail;
import kz.jalvatra.cabinet.osgi.BundleLog;
import kz.jalvatra.cabinet.osgi.BundleProvider;
import kz.jalvatra.cabinet.util.HttpUtil;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.osgi.layer.annotations.NCALayerClass;
import kz.gov.pki.osgi.layer.annotations.NCALayerMethod;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.provider.utils.XMLUtil;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;

import org.json.JSONObject;

@NCALayerClass
public class FHSSignClass {

    @NCALayerMethod
    public ResponseMessage signXml(String jsonArgsString) {
        BundleLog.LOG.info("sign file");
        // JSONObject.getString throws when "xml" is absent; this happens before the try block, so
        // the exception reaches the caller instead of an error dialog.
        JSONObject args = new JSONObject(jsonArgsString);
        String xml = args.getString("xml");
        ResponseMessage response = new ResponseMessage("500");
        try {
            SigningEntity signingEntity = getSigningEntity();
            if (signingEntity == null) {
                // A null entity means that no key was chosen or a dialog was cancelled.
                throw new FHSSignException(FHSSignException.ExceptionTypes.KEY_ENTRY_NOT_SELECTED);
            }

            String signedXml = XMLUtil.createXmlSignature(signingEntity,
                    xml,
                    BundleProvider.KALKANCRYPT.getProvider());

            response.setCode("200");
            response.setMessage(signedXml);
        } catch (FHSSignException e) {
            // The exception's enum constant name is used as the resource-bundle key for the
            // localized text.
            MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
            messageDialog.showMessage(GUITools.getResourceBundle()
                    .getString(e.getExceptionTypes().name()));
        } catch (ProviderUtilException e) {
            MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
            // Provider failures show the library's own message text.
            messageDialog.showMessage(e.getMessage());
        } catch (Exception e) {
            // Any other failure is logged and shown with the generic SIGN_PLAIN_DATA_FAILED text.
            BundleLog.LOG.error("Sign text error", e);
            MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
            messageDialog.showMessage(GUITools.getResourceBundle()
                    .getString(FHSSignException.ExceptionTypes.SIGN_PLAIN_DATA_FAILED.name()));
        }
        return response;
    }

    @NCALayerMethod
    public ResponseMessage signFile(String jsonArgsString) {
        BundleLog.LOG.info("sign file");
        JSONObject args = new JSONObject(jsonArgsString);
        String url = args.getString("url");
        ResponseMessage response = new ResponseMessage("500");
        try {
            // The download runs before any key dialog, so a failed download ends the call before
            // the user is asked for a key.
            byte[] data = HttpUtil.downloadRemoteFile(url);

            SigningEntity signingEntity = getSigningEntity();
            if (signingEntity == null) {
                throw new FHSSignException(FHSSignException.ExceptionTypes.KEY_ENTRY_NOT_SELECTED);
            }
            CMSSignedData cms = CMSUtil.createCAdES(signingEntity,
                    data,
                    false,
                    false,
                    BundleProvider.KALKANCRYPT.getProvider());
            // Extends the CMS with a timestamp using a default TSAProfile; a timestamp failure
            // leaves the response at "500".
            cms = CMSUtil.applyCAdEST(cms,
                    signingEntity,
                    new TSAProfile(),
                    BundleProvider.KALKANCRYPT.getProvider());

            response.setCode("200");
            // The DER-encoded CMS is returned as base64 text.
            response.setMessage(Base64.getEncoder().encodeToString(cms.getEncoded()));
        } catch (FHSSignException e) {
            MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
            messageDialog.showMessage(GUITools.getResourceBundle()
                    .getString(e.getExceptionTypes().name()));
        } catch (ProviderUtilException e) {
            MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
            messageDialog.showMessage(e.getMessage());
        } catch (Exception e) {
            BundleLog.LOG.error("Sign text error", e);
            MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
            messageDialog.showMessage(GUITools.getResourceBundle()
                    .getString(FHSSignException.ExceptionTypes.SIGN_PLAIN_DATA_FAILED.name()));
        }
        return response;
    }

    @NCALayerMethod
    public ResponseMessage signText(String jsonArgsString) {
        BundleLog.LOG.info("sign Text");
        JSONObject args = new JSONObject(jsonArgsString);
        // optString does not throw on a missing key, unlike getString in the other two methods;
        // malformed base64 makes decode throw IllegalArgumentException, which the last catch
        // handles.
        String base64Data = args.optString("base64data");
        ResponseMessage response = new ResponseMessage("500");
        try {
            SigningEntity signingEntity = getSigningEntity();
            if (signingEntity == null) {
                throw new FHSSignException(FHSSignException.ExceptionTypes.KEY_ENTRY_NOT_SELECTED);
            }

            CMSSignedData cms = CMSUtil.createCAdES(signingEntity,
                    Base64.getDecoder().decode(base64Data),
                    false,
                    false,
                    BundleProvider.KALKANCRYPT.getProvider());
            cms = CMSUtil.applyCAdEST(cms,
                    signingEntity,
                    new TSAProfile(),
                    BundleProvider.KALKANCRYPT.getProvider());

            response.setCode("200");
            response.setMessage(Base64.getEncoder().encodeToString(cms.getEncoded()));
        } catch (ProviderUtilException e) {
            // Only this method turns provider codes into localized texts: a wrong key-store
            // password and a timestamp failure; other codes show the raw message.
            if (e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
                messageDialog.showMessage(GUITools.getResourceBundle()
                        .getString(FHSSignException.ExceptionTypes.WRONG_PASSWORD.name()));
            } else if (e.getCode().equals(ProviderUtilExceptionCode.TIMESTAMP_CREATION_FAILURE)) {
                MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
                messageDialog.showMessage(GUITools.getResourceBundle()
                        .getString(FHSSignException.ExceptionTypes.TIMESTAMP_CREATION_FAILURE.name()));
            } else {
                MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
                messageDialog.showMessage(e.getMessage());
            }
        } catch (FHSSignException e) {
            MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
            messageDialog.showMessage(GUITools.getResourceBundle()
                    .getString(e.getExceptionTypes().name()));
        } catch (Exception e) {
            BundleLog.LOG.error("Sign text error", e);
            MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
            messageDialog.showMessage(GUITools.getResourceBundle()
                    .getString(FHSSignException.ExceptionTypes.SIGN_PLAIN_DATA_FAILED.name()));
        }
        return response;
    }

    /**
     * Chooses a key and password, then opens the key store. With no known key entries and exactly
     * one PKCS12 source, the user picks a .p12 file and then enters a password. With no entries
     * and a single non-PKCS12 source, no dialog opens and null is returned. In every other case
     * MainDialog lists the tokens and entries. For example, 0 entries and 2 tokens lead to
     * MainDialog. Null is returned whenever a step is cancelled, and callers map null to
     * KEY_ENTRY_NOT_SELECTED.
     */
    private SigningEntity getSigningEntity() throws CertificateException,
            KeyStoreException,
            IOException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            ProviderUtilException,
            UnrecoverableKeyException, FHSSignException {
        List<TokenDetail> tokens = ServiceSource.getTokens();
        Set<KeyEntry> entries = ServiceSource.getKeyEntries();
        KeyEntry keyEntry = null;
        // An empty password is the default; a confirmed dialog replaces it.
        char[] password = new char[0];

        if (entries.size() == 0 && tokens.size() == 1) {
            TokenDetail tokenDetail = tokens.get(0);
            if (tokenDetail.getStorage() == Storage.PKCS12) {

                FileChooserDialog fileChooserDialog = new FileChooserDialog(new JFrame(),
                        FileChooser.FileType.P12,
                        "",
                        GUITools.getResourceBundle().getString("form.main_dialog.select_certificate"));

                String path = fileChooserDialog.getSelectedFilePath();

                // The path is written into the TokenDetail taken from ServiceSource; a null path
                // skips the password step.
                tokenDetail.setEntryName(path);
                if (tokenDetail.getEntryName() != null) {
                    CertificateDialog passDialog = new CertificateDialog(new Frame(), tokenDetail.getName());
                    passDialog.setVisible(true);
                    // Disposes the temporary Frame that owned the password dialog.
                    passDialog.getOwner().dispose();
                    if (passDialog.isOk()) {
                        password = passDialog.getPassword().toCharArray();
                        keyEntry = ServiceSource.getPKCS12KeyEntry(tokenDetail, password);
                    }
                }
            }
        } else {
            MainDialog md = new MainDialog(GUITools.getResourceBundle(), tokens, entries);
            md.setVisible(true);
            if (md.isSign()) {
                password = md.getPassword();
                // The selected entry is read from ServiceSource after the dialog closes, not from
                // the dialog itself.
                keyEntry = ServiceSource.getSelectedKeyEntry();
            }
        }

        SigningEntity signingEntity = null;
        if (keyEntry != null) {
            // Opens the entry's storage at its container (a file path or token entry); a wrong
            // password surfaces as a ProviderUtilException, which signText maps to WRONG_PASSWORD.
            KeyStore ks = KeyStoreUtil.getKeyStore(keyEntry.getStorage(),
                    keyEntry.getContainer(),
                    password,
                    BundleProvider.KALKANCRYPT.getProvider());

            signingEntity = KeyStoreUtil.getSigningEntity(ks,
                    keyEntry.getKeyId(),
                    password);
        }
        return signingEntity;
    }
}
