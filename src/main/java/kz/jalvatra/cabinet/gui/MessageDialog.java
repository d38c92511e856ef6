/*
 * Reusable modal dialog that shows one message in a titled panel above a close button.
 * setMessageType picks the window title. showMessage replaces the panel's content, packs, centres
 * and shows the dialog, blocking until it is hidden. Both the close button and the window's close
 * action hide the dialog instead of disposing it, so the same instance can be shown again.
 */
package kz.jalvatra.cabinet.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import kz.jalvatra.cabinet.gui.util.GUITools;

@SuppressWarnings({"MagicConstant", "Duplicates"})
public class MessageDialog extends JDialog {

    // Codes accepted by setMessageType; any other value falls into its default branch.
    public static final int ERROR_MESSAGE = 0;
    public static final int WARNING = 1;
    public static final int INFORMATION = 2;


    private JLabel messageText;
    private ResourceBundle bundle;

    private JPanel panel = new JPanel();

    public MessageDialog(ResourceBundle bundle) {
        this.bundle = bundle;
        setAlwaysOnTop(true);
        setModal(true);
        // This early centring happens before the dialog has a size; showMessage centres again
        // after packing.
        setLocationRelativeTo(null);
        setFocusable(true);
        setResizable(false);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        Container container = getContentPane();
        container.setBackground(Color.WHITE);
        container.setLayout(new BorderLayout());

        panel.setBorder(GUITools.createTitleBorder(bundle.getString("joption.pane.title")));
        panel.setBackground(Color.WHITE);
        container.add(panel, BorderLayout.CENTER);
        container.add(createButtonPanel(), BorderLayout.SOUTH);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    }

    private JPanel createButtonPanel() {
        // The horizontal glue pushes the close button to the right edge.
        JPanel buttonPanel = BoxLayoutUtil.createHorizontalPanel();
        buttonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        buttonPanel.add(Box.createHorizontalGlue());

        JButton closeButton = new JButton(bundle.getString("form.button.close_button"));
        buttonPanel.add(closeButton);
        closeButton.addActionListener(e -> setVisible(false));
        return buttonPanel;
    }


    public void setMessageType(int messageType) {
        String title;
        // Only ERROR_MESSAGE uses the pane title key. WARNING, INFORMATION and any other value all
        // get the attention title.
        switch (messageType) {
            case ERROR_MESSAGE: {
                title = bundle.getString("joption.pane.title");
                break;
            }
            case WARNING: {
                title = bundle.getString("joption.pane.attention");
                break;
            }
            case INFORMATION: {
                title = bundle.getString("joption.pane.attention");
                break;
            }
            default:
                title = bundle.getString("joption.pane.attention");
        }
        setTitle(title);
    }

    public void showMessage(String message) {
        messageText = new JLabel(message);
        // Clearing the panel first means only the latest message is shown when the dialog is
        // reused.
        panel.removeAll();
        panel.add(messageText);
        // Centering runs after pack, so it uses the size of this message.
        pack();
        setFrameToScreenCenter();
        setVisible(true);
    }

    private void setFrameToScreenCenter() {
        // For example, a 300x120 dialog on a 1920x1080 screen is placed at 960-150=810,
        // 540-60=480.
        Dimension d = getToolkit().getScreenSize();
        setLocation(d.width / 2 - getWidth() / 2, d.height / 2 - getHeight() / 2);
    }

}
