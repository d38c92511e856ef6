/*
 * A JFileChooser whose file filter lists only files of one FileType: the enum's description labels
 * the filter and its extension is the one accepted.
 */
package kz.jalvatra.cabinet.gui.filechooser;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file chooser that shows the files of one type.
 */
public class FileChooser extends JFileChooser {

    public FileChooser(FileType fileType) {
        // FileNameExtensionFilter also accepts directories, so the user can still browse, and it
        // compares the extension ignoring case.
        setFileFilter(new FileNameExtensionFilter(fileType.description, fileType.extension));
    }

    public enum FileType {
        P12("PKCS#12 (*.p12)", "p12");

        private final String description;
        private final String extension;

        FileType(String description, String extension) {
            this.description = description;
            this.extension = extension;
        }
    }
}
