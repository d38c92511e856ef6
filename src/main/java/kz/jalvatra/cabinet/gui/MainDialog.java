/*
 * Modal, always-on-top dialog where the user picks a token, chooses a key entry and types a
 * password, and which then reports whether signing was confirmed. The constructor sizes and
 * centres the window. initComponents builds the button and password panels once, and
 * fillContentPanel stacks the tokens, key entries and password panels into the centre. A token
 * button can ask for a PKCS12 file and a storage password, load the storage through ServiceSource
 * and rebuild the content with the refreshed key entries. Because the dialog is modal, callers
 * read isSign and getPassword after setVisible(true) returns.
 */
package kz.jalvatra.cabinet.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

import kz.jalvatra.cabinet.common.ServiceSource;
import kz.jalvatra.cabinet.exceptions.FHSSignException;
import kz.jalvatra.cabinet.gui.filechooser.FileChooser;
import kz.jalvatra.cabinet.gui.filechooser.FileChooserDialog;
import kz.jalvatra.cabinet.gui.util.GUITools;
import kz.jalvatra.cabinet.model.KeyEntry;
import kz.jalvatra.cabinet.model.TokenDetail;
import kz.gov.pki.kalkan.Storage;

public class MainDialog extends JDialog {
    /**
     * Starting size only: WIDTH is kept on every resize, while the height is recomputed from the
     * panels in fillContentPanel.
     */
    private final static int WIDTH  = 375;
    private final static int HEIGHT = 220;

    private final ResourceBundle resourceBundle;
    private JPanel contentPanel;
    private JPanel keyEntriesPanel;
    private JPanel tokensPanel;
    private JPanel buttonPanel;
    private JPanel passwordPanel;
    private JPasswordField passField;

    private final List<TokenDetail> tokenDetailList;
    /**
     * Replaced with the entries from ServiceSource after a token storage is loaded, so the key
     * entries panel reflects the latest storage.
     */
    private Set<KeyEntry> keyEntries;

    /**
     * Becomes true only through the sign action with a non-empty password; cancel sets it back to
     * false.
     */
    private boolean sign = false;

    public MainDialog(ResourceBundle resourceBundle, List<TokenDetail> tokenDetailList, Set<KeyEntry> keyEntries) {
        this.resourceBundle = resourceBundle;
        this.tokenDetailList = tokenDetailList;
        this.keyEntries = keyEntries;

        setAlwaysOnTop(true);
        setModal(true);
        setFocusable(true);
        setTitle(resourceBundle.getString("form.main_dialog.title"));
        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(new Dimension(WIDTH, HEIGHT));
        setPreferredSize(new Dimension(WIDTH, HEIGHT));
        setBackground(Color.white);

        // Centring uses the 375x220 size set above, before pack changes it; on a 1920x1080 screen
        // the corner lands at 960-187=773, 540-110=430.
        setFrameToScreenCenter();
        initComponents();
    }

    private void initComponents() {
        Container mainContainer = getContentPane();
        mainContainer.setBackground(Color.WHITE);
        mainContainer.setLayout(new BorderLayout());
        contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

        mainContainer.add(contentPanel, BorderLayout.CENTER);
        mainContainer.add(createButtonPanel(), BorderLayout.SOUTH);
        // The password panel is built once and re-added on every rebuild, so passField and its
        // text survive. buttonPanel must already exist because fillContentPanel reads its size.
        passwordPanel = createPasswordPanel();
        fillContentPanel();
        // Closing the window hides and disposes without touching sign, so it keeps whatever value
        // it had.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
                dispose();
            }
        });
        pack();
    }

    private void fillContentPanel() {
        // Clears the old panels so that a rebuild after loading a storage does not stack
        // duplicates.
        contentPanel.removeAll();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.add(createTokensPanel());
        contentPanel.add(createKeyEntriesPanel());
        contentPanel.add(passwordPanel);
        contentPanel.add(Box.createVerticalGlue());
        // This first pack lays the panels out, so the getSize calls below return real sizes rather
        // than zeros.
        pack();

        Dimension keyEntriesPanelSize = keyEntriesPanel.getSize();
        Dimension tokensPanelSize = tokensPanel.getSize();
        Dimension passPanelSize  = passwordPanel.getSize();
        Dimension buttonPanelSize = buttonPanel.getSize();

        // The 40 px added to the summed panel heights covers the title bar and borders.
        int height = keyEntriesPanelSize.height + tokensPanelSize.height + passPanelSize.height + buttonPanelSize.height + 40;

        // For example, panel heights of 60, 80, 30 and 35 give 60+80+30+35+40 = 245, so the dialog
        // becomes 375x245.
        setSize(WIDTH, height);
        setPreferredSize(new Dimension(WIDTH, height));
        pack();
        // Focus returns to the password field after every rebuild, so typing and Enter go there.
        passField.requestFocus();
    }

    private JPanel createPasswordPanel() {
        passField = new JPasswordField();
        passField.setFocusable(true);
        // Enter runs the same action as the sign button. Escape only clears the field and leaves
        // the dialog open.
        passField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    signButtonPressedActionPerformed();
                }
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    passField.setText("");
                }
            }
        });
        return GUITools.createPasswordPanel(passField);
    }

    private JPanel createButtonPanel() {
        buttonPanel = new JPanel();
        JPanel leftButtons = new JPanel();
        // One row of two equal cells, sign and cancel, with a 5 px gap between them.
        leftButtons.setLayout(new GridLayout(1, 2, 5, 0));
        leftButtons.setOpaque(false);
        leftButtons.setBorder(new EmptyBorder(5, 3, 3, 3));

        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.setOpaque(false);

        JButton signButton = new JButton(resourceBundle.getString("form.sign_button"));
        signButton.setBackground(Color.GREEN);
        signButton.addActionListener(e -> signButtonPressedActionPerformed());

        JButton cancelButton = new JButton(resourceBundle.getString("form.cancel_button"));
        cancelButton.addActionListener(e -> cancelButtonPressedActionPerformed());

        leftButtons.add(signButton);
        leftButtons.add(cancelButton);
        buttonPanel.add(leftButtons, BorderLayout.WEST);
        return buttonPanel;
    }

    private void signButtonPressedActionPerformed() {
        // An empty password still closes the dialog but does not set sign.
        if (passField.getPassword().length > 0) {
            sign = true;
        }
        setVisible(false);
        dispose();
    }

    private void cancelButtonPressedActionPerformed() {
        sign = false;
        setVisible(false);
        dispose();
    }

    public boolean isSign() {
        return sign;
    }

    public char[] getPassword() {
        // JPasswordField returns a new array on each call, so the caller owns the copy it gets.
        return passField.getPassword();
    }

    private JPanel createKeyEntriesPanel() {
        // Zero rows with one column gives one row per entry, however many there are.
        keyEntriesPanel = new JPanel(new GridLayout(0, 1, 5, 3));

        // With no entries the panel stays empty and has no border, so it adds almost nothing to
        // the computed height.
        if (keyEntries.size() == 0) {
            return keyEntriesPanel;
        }

        keyEntriesPanel.setBorder(BorderFactory.createTitledBorder("Выберите сертификат"));

        // The group keeps the choice exclusive, and the entry flagged current starts selected.
        // Picking another entry sends it to ServiceSource at once, not when signing.
        ButtonGroup keyEntriesButtonGroup = new ButtonGroup();

        for (KeyEntry keyEntry : keyEntries) {
            JRadioButton keyEntryButton = new JRadioButton(keyEntry.toString());
            keyEntriesPanel.add(keyEntryButton);
            keyEntriesButtonGroup.add(keyEntryButton);

            if (keyEntry.isCurrent()) {
                keyEntryButton.setSelected(true);
            }

            keyEntryButton.addActionListener(e -> ServiceSource.setCurrentKeyEntry(keyEntry));

            keyEntryButton.setToolTipText(keyEntry.getTooltip());
        }
        return keyEntriesPanel;
    }

    private JPanel createTokensPanel() {
        // One button per token, in list order.
        tokensPanel = new JPanel(new GridLayout(0, 1, 5, 3));
        tokensPanel.setBorder(BorderFactory.createTitledBorder(resourceBundle.getString("form.panel.tokens")));

        for (TokenDetail tokenDetail : tokenDetailList) {
            JButton tokenButton = new JButton(tokenDetail.toString());
            tokenButton.addActionListener(e -> showChooseTokenDialog(tokenDetail));
            tokensPanel.add(tokenButton);
        }

        return tokensPanel;
    }

    private void showChooseTokenDialog(TokenDetail tokenDetail) {
        // For PKCS12 the entry name becomes the chosen file path. Cancelling the chooser gives
        // null, which skips the password prompt below. Other storages keep the entry name they
        // already have.
        if (tokenDetail.getStorage() == Storage.PKCS12) {
            FileChooserDialog fileChooserDialog = new FileChooserDialog(new JFrame(), FileChooser.FileType.P12, "", resourceBundle.getString("form.main_dialog.select_certificate"));
            String path = fileChooserDialog.getSelectedFilePath();
            tokenDetail.setEntryName(path);
        }
        if (tokenDetail.getEntryName() != null) {
            CertificateDialog passDialog = new CertificateDialog(this, resourceBundle, tokenDetail.getName());
            passDialog.setVisible(true);
            // isOk is read after setVisible returns.
            if (passDialog.isOk()) {
                String passString = passDialog.getPassword();
                try {
                    // On success, the storage password is also put into passField so it need not
                    // be retyped. The key entries are reloaded and the content is rebuilt, which
                    // resizes the dialog.
                    ServiceSource.parseTokenStorage(tokenDetail, passString.toCharArray());
                    passField.setText(passString);
                    keyEntries = ServiceSource.getKeyEntries();
                    fillContentPanel();
                } catch (FHSSignException e) {
                    // On failure the exception type's name is looked up as a resource key for the
                    // message, and the dialog keeps its previous entries.
                    MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
                    messageDialog.showMessage(GUITools.getResourceBundle().getString(e.getExceptionTypes().name()));
                }
            }
        }
    }

    private void setFrameToScreenCenter() {
        Dimension d = getToolkit().getScreenSize();
        setLocation(d.width / 2 - getWidth() / 2, d.height / 2 - getHeight() / 2);
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (b) {
            passField.requestFocus();
        }
    }
}
