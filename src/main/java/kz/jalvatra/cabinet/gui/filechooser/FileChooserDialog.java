/*
 * Modal dialog that wraps a FileChooser filtered by file type, so the user can pick one existing
 * file path. All the work happens in the constructor: init sets up the window, adds the chooser,
 * registers listeners and calls setVisible(true). Because the dialog is modal, that call blocks,
 * so getSelectedFilePath holds the result by the time the constructor returns. The path stays null
 * on cancel, on window close, or when the approved file does not exist. In each case the owner
 * window is disposed along with this dialog.
 */
package kz.jalvatra.cabinet.gui.filechooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class FileChooserDialog extends JDialog {

    private String selectedFilePath = null;
    private FileChooser fileChooser = null;

    /**
     * The two constructors differ only in the owner type, either JDialog or JFrame.
     */
    public FileChooserDialog(JDialog owner, FileChooser.FileType fileType, String currentDirectory, String title) {
        super(owner);
        init(fileType, currentDirectory, title);
    }

    public FileChooserDialog(JFrame owner, FileChooser.FileType fileType, String currentDirectory, String title) {
        super(owner);
        init(fileType, currentDirectory, title);
    }

    private void init(FileChooser.FileType fileType, String currentDirectory, String title) {
        setTitle(title);
        setAlwaysOnTop(true);
        setModal(true);
        setBackground(Color.white);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Opens at half the screen in each dimension.
        setSize(screenSize.width/2, screenSize.height/2);
        setResizable(true);
        setLocationByPlatform(true);
        setLocationRelativeTo(null);

        fileChooser = new FileChooser(fileType);
        // A null or empty directory leaves the chooser at its default starting folder.
        if(currentDirectory!=null && !currentDirectory.isEmpty()){
            fileChooser.setCurrentDirectory(new File(currentDirectory));
        }
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);

        add(fileChooser);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                // Closing the window also disposes the owner, so a throwaway frame passed as owner
                // is released too.
                getOwner().dispose();
                dispose();
            }
        });

        this.pack();
        this.fileChooser.revalidate();

        // The listener is registered before setVisible below, so it is active during the modal
        // wait.
        fileChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = (JFileChooser) e.getSource();
                String command = e.getActionCommand();
                if (command.equals(JFileChooser.APPROVE_SELECTION)) {
                    File selectedFile = chooser.getSelectedFile();
                    // An approved path is stored only if the file exists; otherwise the earlier
                    // value, null at first, remains.
                    if (selectedFile.exists()) {
                        setSelectedFilePath(selectedFile.getPath());
                    }
                } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
                    setSelectedFilePath(null);
                }
                setVisible(false);
                getOwner().dispose();
                dispose();
            }
        });
        // Blocks here until the listener or the window close hides the dialog.
        setVisible(true);
    }

    public void setSelectedFilePath(String selectedFilePath) {
        this.selectedFilePath = selectedFilePath;
    }

    public String getSelectedFilePath() {
        return selectedFilePath;
    }
}
