/*
 * Fetches an HTTP resource's body into memory, reporting progress to a dialog and stopping when
 * the dialog reports a cancel. The constructor opens the connection and obtains a hidden dialog.
 * download() reads the content length, starts the dialog with it, then calls run() on the same
 * thread, which copies the stream in 2048-byte chunks. Status is held in a synchronized field:
 * CANCELED on a user cancel, DOWNLOADED with the bytes stored on a normal end, ERROR on any
 * exception.
 */
package kz.jalvatra.cabinet.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.swing.SwingUtilities;

import kz.jalvatra.cabinet.gui.DownLoadDialog;
import kz.jalvatra.cabinet.gui.GUIFabric;
import kz.jalvatra.cabinet.osgi.BundleLog;

public class Downloader {
    private static final int BUFFER_SIZE = 2048;
    private URL url;
    private int maxProgress;
    private DownLoadDialog progressBarFrame;
    private DownLoadDialog.STATUS status;
    private HttpURLConnection con;
    /**
     * Stays null unless a download ends without cancel or error.
     */
    private byte[] result;

    
    public Downloader(String s) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        url = new URL(s);

        con = ConnectionUtil.getUrlConnection(url);
        progressBarFrame = GUIFabric.getDownLoadDialog();
        progressBarFrame.setVisible(false);
    }

    public void run() {
        BundleLog.LOG.info("Start download file");
        try {
            DataInputStream dataInputStream = new DataInputStream(con.getInputStream());

            byte[] buffer = new byte[BUFFER_SIZE];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int size = -1;

            // The dialog receives the running total, not the chunk size; after chunks of 2048 and
            // 900 bytes it gets 2948. Cancel is checked once per chunk.
            while ((size = dataInputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, size);
                progressBarFrame.next(baos.size());
                DownLoadDialog.STATUS s = progressBarFrame.getStatus();
                if (s.equals(DownLoadDialog.STATUS.CANCELED)) {
                    setStatus(s);
                    break;
                }
            }

            dataInputStream.close();

            // Tests the field set in the loop, so a cancel seen there keeps result unset.
            if(!DownLoadDialog.STATUS.CANCELED.equals(status)) {
                result = baos.toByteArray();
                setStatus(DownLoadDialog.STATUS.DOWNLOADED);
            }
        } catch (Exception e) {
            setStatus(DownLoadDialog.STATUS.ERROR);
            BundleLog.LOG.error("Download file error", e);
        }
        BundleLog.LOG.info("End download file");
        // The finish flag is set on the calling thread, while hiding the dialog is queued to the
        // Swing event thread.
        progressBarFrame.setFinish(true);
        SwingUtilities.invokeLater(() -> {
            if(progressBarFrame.isVisible()) {
                progressBarFrame.setVisible(false);
            }
        });
    }

    public DownLoadDialog.STATUS download() {
        // HttpURLConnection returns -1 when the length is unknown, and that value goes to the
        // dialog unchanged.
        maxProgress = con.getContentLength();
        progressBarFrame.startDownload(maxProgress);
        run();
        // Re-reads the dialog after run(), so a cancel recorded after the last chunk still changes
        // the returned status.
        if(DownLoadDialog.STATUS.CANCELED.equals(progressBarFrame.getStatus())) {
            setStatus(progressBarFrame.getStatus());
        }

        return getStatus();
    }

    public byte[] getResult() {
        return result;
    }

    public synchronized DownLoadDialog.STATUS getStatus() {
        return status;
    }

    private synchronized void setStatus(DownLoadDialog.STATUS status) {
        this.status = status;
    }
}
