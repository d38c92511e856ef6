/*
 * Names one key source: a Storage kind plus an entry name. getSigningEntity stores the chosen file
 * path in the entry name for PKCS12. toString looks up the storage name as a resource-bundle key
 * and appends the entry name only for tokens. equals compares storages by name and compares the
 * entry names.
 */
package kz.jalvatra.cabinet.model;

import java.util.Objects;

import kz.jalvatra.cabinet.gui.util.GUITools;
import kz.gov.pki.kalkan.Storage;

public class TokenDetail {

    private Storage storage;
    private String entryName;

    public String getName() {
        return storage.getName();
    }

    @Override
    public String toString() {
        if (storage.isToken()) {
            // The storage name is used as a bundle key, so getString throws
            // MissingResourceException for a Storage name that has no entry in the bundle.
            return GUITools.getResourceBundle().getString(storage.getName()) + " - " + entryName;
        }
        return GUITools.getResourceBundle().getString(storage.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TokenDetail that = (TokenDetail) o;
        return storage.getName().equals(that.storage.getName())
                && Objects.equals(this.entryName, that.entryName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(storage, entryName);
    }

    public Storage getStorage() {
        return storage;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public TokenDetail(Storage storage, String entryName) {
        this.storage = storage;
        this.entryName = entryName;
    }
}
