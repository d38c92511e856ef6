/*
 * Builds a JPanel whose BoxLayout places its children left to right along the x axis.
 */
package kz.jalvatra.cabinet.gui;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class BoxLayoutUtil {

    public static JPanel createHorizontalPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        return panel;
    }
}
