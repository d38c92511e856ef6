/*
 * A modal, always-on-top dialog that shows a token name above a password field, with OK and Cancel
 * buttons. The constructor builds the whole UI. setVisible(true) blocks the caller while the modal
 * dialog is open; after it closes, the caller reads isOk and getPassword. OK, Enter, Cancel and
 * Escape all hide and dispose the dialog, and only OK and Enter set okPressed. Closing the window
 * through its frame does not touch okPressed.
 */
package kz.jalvatra.cabinet.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

import kz.jalvatra.cabinet.gui.util.GUITools;

/**
 * A dialog is shown when user is required to enter
 * a key store password.
 */
public class CertificateDialog extends JDialog {
    private ResourceBundle bundle;

    /**
     * Stored so that initComponents, which runs afterwards, can label the dialog with it.
     */
    private String tokenName;

    private JPasswordField passwordField;
    private JLabel tokenNameLabel;

    private JButton okButton, cancelButton;

    /**
     * Starts false. Only okButtonActionPerformed sets it true.
     */
    private boolean okPressed = false;

    /**
     * Fixed 375 x 125 pixel size, used for the initial size, the preferred size and centering.
     */
    private static final int WIDTH = 375;
    private static final int HEIGHT = 125;

    /**
     * Takes an owner frame and reads texts from the shared resource bundle.
     */
    public CertificateDialog(Frame frame, String tokenName) {
        super(frame);
        init(GUITools.getResourceBundle(), tokenName);
    }

    /**
     * Takes an owner dialog and a caller-supplied bundle.
     */
    public CertificateDialog(Dialog owner, ResourceBundle bundle, String tokenName) {
        super(owner);
        init(bundle, tokenName);
    }

    private void init(ResourceBundle bundle, String tokenName) {
        this.bundle = bundle;
        this.tokenName = tokenName;

        setAlwaysOnTop(true);
        setModal(true);
        setFocusable(true);
        setTitle(bundle.getString("form.main_dialog.enter_password"));
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        setSize(new Dimension(WIDTH, HEIGHT));
        // pack later sizes the dialog from its preferred size, so setting it here keeps 375 x 125
        // after pack.
        setPreferredSize(new Dimension(WIDTH, HEIGHT));
        setBackground(Color.white);
        // Centers on the fixed WIDTH x HEIGHT size set just above, before pack runs.
        setFrameToScreenCenter();
        // Must run after bundle and tokenName are stored, because it reads both.
        initComponents();
    }

    private void initComponents() {
        Container mainContainer = getContentPane();
        mainContainer.setBackground(Color.WHITE);
        mainContainer.setLayout(new BorderLayout());

        JPanel centralPanel = GUITools.createPanelWithBorder();
        centralPanel.setLayout(new BoxLayout(centralPanel, BoxLayout.Y_AXIS));

        JPanel labelPanel = new JPanel();
        tokenNameLabel = new JLabel(tokenName);
        labelPanel.add(tokenNameLabel);
        centralPanel.add(labelPanel);

        passwordField = new JPasswordField();
        passwordField.setFocusable(true);
        // Enter confirms like OK. Escape first empties the field, so getPassword then returns an
        // empty string, and then cancels.
        passwordField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    okButtonActionPerformed();
                }
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    passwordField.setText("");
                    cancelButtonActionPerformed();
                }

            }
        });
        centralPanel.add(GUITools.createPasswordPanel(passwordField));

        centralPanel.add(Box.createVerticalGlue());

        // Placed at NORTH so the form keeps its natural height at the top, with the buttons at
        // SOUTH.
        mainContainer.add(centralPanel, BorderLayout.NORTH);

        // buttons panel
        JPanel buttonPanel = GUITools.createPanelWithBorder();
        buttonPanel.setLayout(new BorderLayout());
        JPanel westButtonPanel = new JPanel();
        // One row and two columns with a 5-pixel gap give OK and Cancel equal widths. The WEST
        // slot keeps them at the left.
        westButtonPanel.setLayout(new GridLayout(1, 2, 5, 0));
        westButtonPanel.setBorder(new EmptyBorder(5, 3, 3, 3));

        okButton = new JButton(bundle.getString("form.ok_button"));
        okButton.addActionListener(e -> okButtonActionPerformed());

        cancelButton = new JButton(bundle.getString("form.cancel_button"));
        cancelButton.addActionListener(e -> cancelButtonActionPerformed());

        westButtonPanel.add(okButton);
        westButtonPanel.add(cancelButton);

        buttonPanel.add(westButtonPanel, BorderLayout.WEST);
        mainContainer.add(buttonPanel, BorderLayout.SOUTH);
        pack();

        passwordField.requestFocus();
    }

    private void okButtonActionPerformed() {
        okPressed = true;
        // Hiding ends the modal wait in the caller, and dispose releases the window's resources.
        setVisible(false);
        dispose();
    }

    private void cancelButtonActionPerformed() {
        okPressed = false;
        setVisible(false);
        dispose();
    }

    public boolean isOk() {
        return okPressed;
    }

    public String getPassword() {
        // Copies the field's characters into a new String. After Escape this is empty.
        return new String(passwordField.getPassword());
    }

    private void setFrameToScreenCenter() {
        Dimension d = this.getToolkit().getScreenSize();
        // Example for a 1920x1080 screen with integer division: x = 960 - 187 = 773 and y = 540 -
        // 62 = 478.
        this.setLocation(d.width / 2 - this.getWidth() / 2, d.height / 2 - this.getHeight() / 2);
    }
}
