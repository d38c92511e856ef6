/*
 * Builds shared Swing pieces for the cabinet's dialogs and serves the localized text bundle they
 * read. getResourceBundle loads the "Cabinet" bundle for the JVM default locale on first use and
 * caches it in a static field, so a later change of default locale is not reflected.
 * createPasswordPanel reads its label from that bundle. The panel and border helpers use the same
 * 3-pixel spacing by default.
 */
package kz.jalvatra.cabinet.gui.util;

import java.awt.GridLayout;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class GUITools {

    /**
     * Null until the first getResourceBundle call, then reused by every caller.
     */
    private static ResourceBundle resourceBundle;

    public static ResourceBundle getResourceBundle() {
        if (resourceBundle == null) {
            Locale locale = Locale.getDefault();
            resourceBundle = ResourceBundle.getBundle("Cabinet", locale, new UTF8Control());
        }
        return resourceBundle;
    }

    public static JPanel createPanelWithBorder() {
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(3, 3, 3, 3));
        return panel;
    }

    public static JPanel createPasswordPanel(JPasswordField passwordField) {
        JPanel passPanel = createPanelWithBorder();
        // A 1x1 grid stretches the single password row to the full width of the outer panel.
        passPanel.setLayout(new GridLayout(1, 1, 3, 3));

        JPanel passwordPanel = new JPanel();
        passwordPanel.setLayout(new BoxLayout(passwordPanel, BoxLayout.X_AXIS));
        JLabel passwordLabel = new JLabel(getResourceBundle().getString("form.main_dialog.password"));
        passwordPanel.add(passwordLabel);
        passwordPanel.add(passwordField);
        // The glue after the field takes any spare horizontal space at the right end of the row.
        passwordPanel.add(Box.createHorizontalGlue());
        passPanel.add(passwordPanel);
        return passPanel;
    }

    public static CompoundBorder createTitleBorder(String title) {
        return createTitleBorder(title, 3, 3, 3, 3);
    }

    /**
     * The inner empty border adds padding between the etched, titled frame and the panel's
     * contents.
     */
    public static CompoundBorder createTitleBorder(String title, int top, int left, int bottom, int right) {
        return BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
                        title), BorderFactory.createEmptyBorder(top, left, bottom, right));
    }

}
