// Stand-in for the host's crypto library: key storages. A key file (PKCS12) and a token slot
// (KAZTOKEN) are both opened as PKCS#12 files. The token device is a folder: its slots are the
// .p12 files in the folder that the system property kaztoken.dir names (none set: no slots).
package kz.gov.pki.provider.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.reference.KeyStoreEntry;

public class KeyStoreUtil {

    public static final String TOKEN_FOLDER_PROPERTY = "kaztoken.dir";

    public static List<String> loadSlotList(Storage storage) throws CardException, KalkanException, ProviderUtilException {
        if (!storage.isToken()) {
            throw new KalkanException(storage + " is not a token");
        }
        List<String> slots = new ArrayList<>();
        String folder = System.getProperty(TOKEN_FOLDER_PROPERTY);
        if (folder == null) {
            return slots;
        }
        File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(".p12"));
        if (files == null) {
            throw new CardException("token folder is not readable: " + folder);
        }
        for (File file : files) {
            slots.add(file.getPath());
        }
        Collections.sort(slots);
        return slots;
    }

    /** Alias to entry for each key in the storage, or only for keyId when it is given. */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container, String keyId, char[] password,
            Provider provider) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, ProviderUtilException {
        KeyStore keyStore = getKeyStore(storage, container, password, provider);
        Map<String, KeyStoreEntry> entries = new LinkedHashMap<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias) && (keyId == null || keyId.equals(alias))) {
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                entries.put(alias, new KeyStoreEntry(alias, certificate.getPublicKey().getAlgorithm(), certificate));
            }
        }
        return entries;
    }

    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, ProviderUtilException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12", provider);
        try (InputStream in = new FileInputStream(container)) {
            keyStore.load(in, password);
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, e);
            }
            throw e;
        }
        return keyStore;
    }

    public static SigningEntity getSigningEntity(KeyStore keyStore, String keyId, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        PrivateKey key = (PrivateKey) keyStore.getKey(keyId, password);
        return new SigningEntity(key, Arrays.asList(keyStore.getCertificateChain(keyId)));
    }
}
