/*
 * Copies a local file to an output stream supplied by the caller, in 8192-byte chunks, reporting
 * bytes written to a progress dialog and stopping when the dialog reports a cancel. upload(file)
 * stores the file, starts the dialog with the file length, then calls run() on the same thread.
 * run() depends on upload having set the file first. The result is CANCELED, DOWNLOADED, or ERROR
 * on an IOException. The output stream is neither flushed nor closed here.
 */
package kz.jalvatra.cabinet.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Objects;

import javax.swing.SwingUtilities;

import kz.jalvatra.cabinet.gui.DownLoadDialog;
import kz.jalvatra.cabinet.gui.GUIFabric;
import kz.jalvatra.cabinet.osgi.BundleLog;

public class Uploader {
    private static final int BUFFER_SIZE = 8192;
    private OutputStream os;
    private DownLoadDialog dialog;
    private int maxProgress;
    private File file;
    private DownLoadDialog.STATUS status;


    public Uploader(OutputStream os) {
        this.os = os;
        dialog = GUIFabric.getDownLoadDialog();
        dialog.setVisible(false);
    }

    public void run() {
        BundleLog.LOG.info("Start upload file: " + new Date());
        // A null stream throws NullPointerException before the file is opened. The IOException
        // handler does not catch it, so it reaches the caller of upload.
        Objects.requireNonNull(os);
        Path filePath = file.toPath();

        try (InputStream is = Files.newInputStream(filePath)) {
            int n, nread=0;
            byte[] buf = new byte[BUFFER_SIZE];
            // nread is the running total passed to the dialog; two full reads report 16384.
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
                nread += n;
                dialog.next(nread);
                DownLoadDialog.STATUS s = dialog.getStatus();
                if(DownLoadDialog.STATUS.CANCELED.equals(s)) {
                    setStatus(s);
                    break;
                }
            }
            // Reads the field, so a cancel set in the loop is not overwritten.
            if (!DownLoadDialog.STATUS.CANCELED.equals(getStatus())) {
                setStatus(DownLoadDialog.STATUS.DOWNLOADED);
            }
        } catch (IOException e) {
            setStatus(DownLoadDialog.STATUS.ERROR);
            BundleLog.LOG.error("UPLOAD FILE ERROR", e);
            e.printStackTrace();
        }

        BundleLog.LOG.info("End upload File " + new Date());
        // Both the finish flag and hiding the dialog run later on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                dialog.setFinish(true);
                dialog.setVisible(false);
            }
        });

    }

    public DownLoadDialog.STATUS upload(File file) {
        this.file = file;
        // The file size in bytes becomes the dialog's maximum.
        maxProgress = (int) file.length();
        BundleLog.LOG.debug("Общий размер файла : " + maxProgress);

        dialog.startDownload(maxProgress);
        run();

        // A cancel the dialog recorded after the copy ended still becomes the returned status.
        if(DownLoadDialog.STATUS.CANCELED.equals(dialog.getStatus())) {
            setStatus(dialog.getStatus());
        }
        return getStatus();
    }

    public synchronized DownLoadDialog.STATUS getStatus() {
        return status;
    }

    public synchronized void setStatus(DownLoadDialog.STATUS status) {
        this.status = status;
    }
}
