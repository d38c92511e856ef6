package kz.jalvatra.cabinet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.json.JSONObject;

import standin.Host;
import standin.TimeStampAuthority;

/** Key files, requests through the host stand-in, checks of signatures, and dialog driving. */
class JobSupport {

    static final String MODULE = "kz.jalvatra.cabinet.FHSCabinetSigner";
    /**
     * A fresh folder per run, so keyFile never adds to key files left from an earlier run.
     */
    static final File DIR = new File("target/test-keys/" + System.nanoTime());
    static TimeStampAuthority authority;

    /** Starts the time-stamp authority once and the host with the bundle in target/classes. */
    static Host startHost() throws Exception {
        // The authority starts once per JVM; tsa.url is set before the first host starts.
        if (authority == null) {
            // Port 0 takes a free port.
            authority = TimeStampAuthority.start(0);
            System.setProperty("tsa.url", "http://localhost:" + authority.getPort() + "/");
        }
        return Host.start("target/classes");
    }

    /** A PKCS#12 file made with keytool; a second call with the same name adds a key. */
    static File keyFile(String name, String password, String alias, String algorithm, String dname) throws Exception {
        File file = new File(DIR, name);
        file.getParentFile().mkdirs();
        // keytool from the running JDK; the certificate is valid for 365 days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-storetype", "PKCS12",
                "-keyalg", algorithm, "-keystore", file.getPath(), "-storepass", password, "-alias", alias, "-dname", dname,
                "-validity", "365").inheritIO().start();
        // A non-zero exit fails the test; keytool's output goes to the console.
        assertTrue(keytool.waitFor() == 0);
        return file;
    }

    static X509Certificate certificate(File file, String password, String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keyStore.load(in, password.toCharArray());
        }
        // Null when the alias is not in the file.
        return (X509Certificate) keyStore.getCertificate(alias);
    }

    /** Sends the method with its fields (name, value, ...) and parses the answer. */
    static JSONObject call(Host host, String method, Object... fields) throws Exception {
        // Fields alternate name and value: call(host, "signText", "base64data", "AQID") sends
        // {"module": MODULE, "method": "signText", "base64data": "AQID"}. An odd count throws
        // ArrayIndexOutOfBoundsException.
        JSONObject request = new JSONObject().put("module", MODULE).put("method", method);
        for (int i = 0; i < fields.length; i += 2) {
            request.put((String) fields[i], fields[i + 1]);
        }
        return new JSONObject(host.request(request.toString()));
    }

    static Future<JSONObject> callLater(Host host, String method, Object... fields) {
        // Runs on its own thread so the test can drive the dialogs the request waits on.
        return Executors.newSingleThreadExecutor().submit(() -> call(host, method, fields));
    }

    /** Checks that the base64 CMS holds the data, verifies with the certificate and carries a time-stamp over its signature. */
    static void assertTimeStampedCms(String base64, byte[] data, X509Certificate certificate) throws Exception {
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(base64));
        // The data must be encapsulated; a detached CMS has no signed content and this throws.
        assertArrayEquals(data, (byte[]) cms.getSignedContent().getContent());
        // Only the first signer is checked.
        SignerInformation signer = cms.getSignerInfos().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        // The token is the signer's unsigned signatureTimeStampToken attribute; without it this
        // throws NullPointerException.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
        // The imprint must be the SHA-256 of the signature value.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest());
    }

    /** Polls until the supplier gives something, for up to 20 seconds. */
    static <T> T await(Supplier<T> supplier) throws InterruptedException {
        // 100 tries of 200 ms give 20 seconds.
        for (int i = 0; i < 100; i++) {
            T found = supplier.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("not shown in time");
    }

    /** Waits for a showing dialog with the title. */
    static JDialog dialog(String title) throws InterruptedException {
        // Only showing JDialogs with exactly this title count; the first one found is used.
        return await(() -> Arrays.stream(Window.getWindows())
                .filter(window -> window.isShowing() && window instanceof JDialog && title.equals(((JDialog) window).getTitle()))
                .map(JDialog.class::cast).findFirst().orElse(null));
    }

    /** Picks the file in the key file chooser, or cancels it when the file is null. */
    static void choose(File file) throws InterruptedException {
        JFileChooser chooser = find(dialog("Выберите файл ключа"), JFileChooser.class);
        // Swing is changed on the event thread; invokeLater returns at once, so the test waits
        // through later dialog or answer calls.
        SwingUtilities.invokeLater(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                // An absolute file keeps the chooser from resolving it against its current folder.
                chooser.setSelectedFile(file.getAbsoluteFile());
                chooser.approveSelection();
            }
        });
    }

    static void typePasswordAndPress(JDialog dialog, String password, String button) {
        JPasswordField field = find(dialog, JPasswordField.class);
        // The text is queued before doClick on the same event queue, so the password is in place
        // when the button fires.
        SwingUtilities.invokeLater(() -> field.setText(password));
        press(dialog, button);
    }

    /** Closes the error dialog and gives back its text. */
    static String closeError() throws InterruptedException {
        JDialog dialog = dialog("Ошибка");
        // The first JLabel found holds the message.
        String text = find(dialog, JLabel.class).getText();
        press(dialog, "Закрыть");
        return text;
    }

    /** The first component of the type inside the container, or null. */
    static <T> T find(Container container, Class<T> type) {
        return find(container, type, component -> true);
    }

    /** The first component of the type inside the container that the test accepts, or null. */
    static <T> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component component : container.getComponents()) {
            // A component is matched before its children are searched, depth-first in component
            // order.
            T found = type.isInstance(component) && test.test(type.cast(component)) ? type.cast(component)
                    : component instanceof Container ? find((Container) component, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The button whose text starts with the given one, or null. */
    static AbstractButton button(Container container, String text) {
        return find(container, AbstractButton.class, button -> button.getText().startsWith(text));
    }

    /** Presses the button whose text starts with the given one, later on the event thread. */
    static void press(Container container, String text) {
        AbstractButton button = button(container, text);
        // A missing button fails here with NullPointerException; press does not wait for it.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** A loopback port that nothing listens on. */
    static int closedPort() throws IOException {
        // The socket is closed on return, so nothing listens on the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
