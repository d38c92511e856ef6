/*
 * Turns a Downloader run into either the file's bytes or an FHSSignException whose type separates
 * a user cancel from a failure.
 */
package kz.jalvatra.cabinet.util;

import kz.jalvatra.cabinet.exceptions.FHSSignException;
import kz.jalvatra.cabinet.gui.DownLoadDialog;

public class HttpUtil {

    /**
     * Downloads the file with the progress dialog; a cancel there throws CANCEL, any failure
     * DOWNLOAD_FILE_EXCEPTION.
     */
    public static byte[] downloadRemoteFile(String url) throws FHSSignException {
        Downloader downloader;
        try {
            downloader = new Downloader(url);
        } catch (Exception e) {
            throw new FHSSignException(FHSSignException.ExceptionTypes.DOWNLOAD_FILE_EXCEPTION, e);
        }
        DownLoadDialog.STATUS status = downloader.download();
        // Constant-first equals lets a null status fall through to the failure branch instead of
        // throwing NullPointerException.
        if (DownLoadDialog.STATUS.CANCELED.equals(status)) {
            throw new FHSSignException(FHSSignException.ExceptionTypes.CANCEL);
        }
        // Any status other than DOWNLOADED, null included, fails without a cause.
        if (!DownLoadDialog.STATUS.DOWNLOADED.equals(status)) {
            throw new FHSSignException(FHSSignException.ExceptionTypes.DOWNLOAD_FILE_EXCEPTION);
        }
        // Reached only when the status is DOWNLOADED.
        return downloader.getResult();
    }
}
