/*
 * Holds static state for key selection: a list of token slots to offer the user and a set of key
 * entries loaded from them, at most one of which setCurrentKeyEntry leaves flagged current. The
 * static initializer scans the token storages once, when the class loads. Loading a storage
 * through getPKCS12KeyEntry or parseTokenStorage adds KeyEntry objects, marks one current, then
 * rescans. The rescan drops storages that already supplied entries from the token list. Each scan
 * appends the PKCS12 file choice last. Both collections are plain static fields, and the getters
 * return them directly.
 */
package kz.jalvatra.cabinet.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.smartcardio.CardException;

import kz.jalvatra.cabinet.exceptions.FHSSignException;
import kz.jalvatra.cabinet.gui.util.GUITools;
import kz.jalvatra.cabinet.model.KeyEntry;
import kz.jalvatra.cabinet.model.TokenDetail;
import kz.jalvatra.cabinet.osgi.BundleLog;
import kz.jalvatra.cabinet.osgi.BundleProvider;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.reference.KeyStoreEntry;

public class ServiceSource {

    /**
     * Cleared and refilled by every checkTokens call, while the list object itself stays the same.
     */
    private static final List<TokenDetail> tokens = new ArrayList<TokenDetail>();
    /**
     * A hash set, so KeyEntry equality decides duplicates and iteration order is unspecified.
     */
    private static final Set<KeyEntry> entries = new HashSet<>();

    static {
        BundleLog.LOG.info("Init ServiceStorage");
        init();
    }

    private static void init() {
        checkTokens();
    }

    private static void checkTokens() {
        BundleLog.LOG.info("check existing tokens");
        List<Storage> existingStorages = new ArrayList<>();
        // Collects the distinct token storages that already have loaded entries. The slot scan
        // below skips them, so once a key from a token is loaded, that token's slots are no longer
        // listed.
        entries.stream().filter(entry -> entry.getStorage().isToken()).forEach(entry -> {
            if (!existingStorages.contains(entry.getStorage())) {
                existingStorages.add(entry.getStorage());
            }
        });
        tokens.clear();
        for (Storage storage : Storage.values()) {
            if (storage.isToken() && !existingStorages.contains(storage)) {
                // search token slots
                try {
                    // Each slot name becomes its own TokenDetail. A load failure for one storage
                    // is logged, and the scan moves on to the next storage.
                    List<String> slotList = KeyStoreUtil.loadSlotList(storage);
                    if (slotList.size() > 0) {
                        slotList.forEach(s -> tokens.add(new TokenDetail(storage, s)));
                    }
                } catch (CardException e) {
                    BundleLog.LOG.error("On check storage errror", e);
                } catch (KalkanException e) {
                    BundleLog.LOG.error("LoadSlotList error", e);
                } catch (ProviderUtilException e) {
                    BundleLog.LOG.error("LoadSlotList error", e);
                }
            }
        }
        // Added on every scan, so the list has at least one element afterwards. Its entry name is
        // the localized prompt text from the resource bundle.
        tokens.add(getPKCS12Token());
        BundleLog.LOG.info("tokens COUNT = " + tokens.size());
    }

    private static TokenDetail getPKCS12Token() {
        return new TokenDetail(Storage.PKCS12, GUITools.getResourceBundle().getString("form.main_dialog.select_certificate"));
    }

    /**
     * Opens the key store named by tokenDetail with pass, wraps one of its entries as a KeyEntry,
     * stores it and makes it current. A wrong password throws; any other failure logs and returns
     * null.
     */
    public static KeyEntry getPKCS12KeyEntry(TokenDetail tokenDetail, char[] pass) throws FHSSignException {
        KeyEntry result = null;
        try {
            Map<String, KeyStoreEntry> keyStoreEntryMap =
                    KeyStoreUtil.getKeyStoreEntries(tokenDetail.getStorage(), tokenDetail.getEntryName(), null, pass,
                            BundleProvider.KALKANCRYPT.getProvider());
            // Only one alias is used, taken in the map's iteration order. An empty map throws
            // NoSuchElementException, which the generic catch turns into a null result.
            String alias = keyStoreEntryMap.keySet().iterator().next();
            result = new KeyEntry(keyStoreEntryMap.get(alias), tokenDetail);
            entries.add(result);
            setCurrentKeyEntry(result);
        } catch (ProviderUtilException e) {
            // Only a wrong password reaches the caller; other provider errors are logged and
            // null is returned.
            if (e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                throw new FHSSignException(FHSSignException.ExceptionTypes.WRONG_PASSWORD);
            }
            BundleLog.LOG.error("Extract keys error", e);
        } catch (Exception e) {
            BundleLog.LOG.error("Extract keys error", e);
            result = null;
        }
        // Runs after success and after logged failures, but not when a wrong password was
        // rethrown.
        checkTokens();

        return result;
    }

    /**
     * Adds every entry in the token's key store. A sole entry becomes current. With several
     * entries, each RSA entry is made current in turn: of three entries with two RSA, the later
     * RSA one in iteration order ends up current. If none is RSA, setCurrentKeyEntry is not
     * called.
     */
    public static void parseTokenStorage(TokenDetail tokenDetail, char[] pass) throws FHSSignException {
        try {
            Map<String, KeyStoreEntry> keyStoreEntries =
                    KeyStoreUtil.getKeyStoreEntries(tokenDetail.getStorage(), tokenDetail.getEntryName(), null, pass,
                            BundleProvider.KALKANCRYPT.getProvider());
            boolean isCurrent = keyStoreEntries.values().size() == 1;
            for (KeyStoreEntry keyStoreEntry : keyStoreEntries.values()) {
                KeyEntry keyEntry = new KeyEntry(keyStoreEntry, tokenDetail);
                entries.add(keyEntry);
                if (isCurrent || keyEntry.getAlgorithm().equals("RSA")) {
                    setCurrentKeyEntry(keyEntry);
                }
            }
            // Unlike getPKCS12KeyEntry, the rescan here happens only on success.
            checkTokens();
        } catch (ProviderUtilException e) {
            // As above, only a wrong password is reported; other errors are logged and leave
            // entries unchanged apart from those already added.
            if (e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                throw new FHSSignException(FHSSignException.ExceptionTypes.WRONG_PASSWORD);
            }
            BundleLog.LOG.error("parse token error", e);
        } catch (Exception e) {
            BundleLog.LOG.error("parse token error", e);
        }
    }

    /**
     * Flags the entry equal to keyEntry and clears all others, so nothing is current if keyEntry
     * is not in the set. keyEntry must be non-null because its toString is logged.
     */
    public static void setCurrentKeyEntry(KeyEntry keyEntry) {
        entries.forEach(e -> {
            if (e.equals(keyEntry)) e.setCurrent(true);
            else e.setCurrent(false);
        });
        BundleLog.LOG.debug("selected keyEntry is: ");
        BundleLog.LOG.debug(keyEntry.toString());
    }

    /**
     * Returns the first flagged entry in set iteration order, or null when none is flagged.
     */
    public static KeyEntry getSelectedKeyEntry() {
        for (KeyEntry keyEntry : entries) {
            if (keyEntry.isCurrent()) return keyEntry;
        }
        return null;
    }

    public static void addKeyEntry(KeyEntry keyEntry) {
        entries.add(keyEntry);
    }

    public static List<TokenDetail> getTokens() {
        BundleLog.LOG.info("get tokens");
        // The live list, so callers see later rescans and removals.
        return tokens;
    }

    /**
     * The removal lasts only until the next checkTokens rebuilds the list.
     */
    public static void removeToken(TokenDetail tokenDetail) {
        tokens.remove(tokenDetail);
    }

    public static Set<KeyEntry> getKeyEntries() {
        // The live set, so changes by callers affect selection directly.
        return entries;
    }


}
