/*
 * A modal progress dialog for a download that appears only if the download is still running two
 * seconds after startDownload. The caller drives it: startDownload resets progress and status,
 * next moves the bar, and setFinish(true) plus hideDialog end it. getStatus reports a cancel made
 * with the button or by closing the window. Cancelling only sets the status; the Cancel button
 * neither hides the dialog nor interrupts anything.
 */
package kz.jalvatra.cabinet.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for download file.
 */
public class DownLoadDialog extends JDialog {

    private ResourceBundle bundle;

    private JProgressBar progressBar;

    /**
     * Null until startDownload runs; setFinish and isFinish are synchronized because the event
     * thread reads it.
     */
    private Boolean finish;

    public enum STATUS {
        DOWNLOADING, DOWNLOADED, CANCELED, ERROR
    }

    /**
     * startDownload resets this to DOWNLOADING, so a cancel from an earlier download is forgotten.
     */
    private STATUS status = STATUS.DOWNLOADING;

    public DownLoadDialog(ResourceBundle bundle) {
        this.bundle = bundle;
        init();
    }

    private void init() {
        setModal(true);
        setAlwaysOnTop(true);
        setTitle(bundle.getString("dialog.download.title"));
        // Hiding rather than disposing keeps the dialog reusable. The window listener below also
        // records a cancel on close.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setFocusable(true);
        setResizable(false);
        initComponents();
    }

    private void initComponents() {
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doCancel();
                System.out.println("closing");
            }

            @Override
            public void windowClosed(WindowEvent e) {
                System.out.println("closed");
            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(createMainPanel(), BorderLayout.CENTER);
        contentPane.add(createButtonPanel(), BorderLayout.SOUTH);

        pack();
    }

    private JPanel createButtonPanel() {
        JPanel panel = new JPanel();
        JButton cancelButton = new JButton(bundle.getString("button.cancel"));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.setOpaque(false);
        panel.add(Box.createHorizontalGlue());
        panel.add(cancelButton);
        return panel;
    }

    private JPanel createMainPanel() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(new EmptyBorder(10, 5, 10, 5));
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        mainPanel.add(progressBar);
        return mainPanel;
    }

    /**
     * Changes only the status; progress, visibility and the timer are left alone.
     */
    private void doCancel() {
        status = STATUS.CANCELED;
    }

    public STATUS getStatus() {
        return status;
    }

    public void next(int i) {
        // Expected within the 0..max range set by startDownload; the bar's model clamps values
        // outside it.
        progressBar.setValue(i);
    }

    public void startDownload(int max) {
        // Reset before the timer starts, so a true value left by a previous download cannot
        // suppress this one's dialog.
        finish = false;
        status = STATUS.DOWNLOADING;
        progressBar.setMinimum(0);
        progressBar.setMaximum(max);
        progressBar.setValue(0);
        // Each call starts a new timer thread for the single delayed task, which cancels it.
        Timer timer = new Timer();
        // show the dialog only if the download is still running after 2 seconds
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Fast downloads finish before the delay and never show the dialog; the check and
                // the show run on the Swing event thread, so a hide queued there at the finish
                // follows them.
                SwingUtilities.invokeLater(() -> { if (!isFinish()) showDialog(); });
                timer.cancel();
            }
        };
        // 2000 ms delay. For example, a download that calls setFinish(true) after 1.5 s never
        // shows the dialog.
        timer.schedule(timerTask, 2000);
    }

    /**
     * Setting it does not hide a dialog that is already shown; hideDialog does that.
     */
    public synchronized void setFinish(Boolean f) {
        finish = f;
    }

    private synchronized Boolean isFinish() {
        return finish;
    }

    public void showDialog() {
        // Because the dialog is modal, setVisible(true) blocks here until the dialog is hidden.
        // Meanwhile the event thread keeps dispatching events.
        setVisible(true);
        setAlwaysOnTop(true);
    }

    public void hideDialog() {
        // Hiding ends the modal wait inside showDialog.
        setVisible(false);
    }
}
