/*
 * Each test starts its own Host, sends a job on a background thread with callLater, drives the
 * dialogs the bundle shows through JobSupport, then reads the JSON answer. The key file and its
 * certificate are made once per class and only read afterwards. The order within a test matters:
 * each dialog must be driven before the answer future can complete, and stop closes the Host after
 * every test.
 */
package kz.jalvatra.cabinet;

import static kz.jalvatra.cabinet.JobSupport.assertTimeStampedCms;
import static kz.jalvatra.cabinet.JobSupport.await;
import static kz.jalvatra.cabinet.JobSupport.button;
import static kz.jalvatra.cabinet.JobSupport.call;
import static kz.jalvatra.cabinet.JobSupport.callLater;
import static kz.jalvatra.cabinet.JobSupport.choose;
import static kz.jalvatra.cabinet.JobSupport.closeError;
import static kz.jalvatra.cabinet.JobSupport.dialog;
import static kz.jalvatra.cabinet.JobSupport.find;
import static kz.jalvatra.cabinet.JobSupport.press;
import static kz.jalvatra.cabinet.JobSupport.typePasswordAndPress;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

/** The jobs that show dialogs, each through the host stand-in, the dialogs driven as a user would. */
public class DialogJobsTest {

    /**
     * Titles matched exactly when waiting for the key-choice and password dialogs.
     */
    private static final String KEY_DIALOG = "Выбор ключа для подписи";
    private static final String PASSWORD_DIALOG = "Введите пароль";
    private static File key;
    private static X509Certificate certificate;
    /**
     * Each test assigns it before anything can fail, because stop calls host.stop unconditionally.
     */
    private Host host;

    @BeforeClass
    public static void makeKey() throws Exception {
        // An RSA key under alias user with password secret; the CN gives the key-choice button its
        // label, algorithm then " : " then CN, e.g. "RSA : ИВАНОВ ИВАН".
        key = JobSupport.keyFile("user.p12", "secret", "user", "RSA", "CN=ИВАНОВ ИВАН,O=ТОО Ромашка,C=KZ");
        // Used later to verify the signatures the bundle returns.
        certificate = JobSupport.certificate(key, "secret", "user");
    }

    @After
    public void stop() throws Exception {
        // Clears the token folder set by tokenSlotIsOfferedAndItsChosenKeySigns so that it does
        // not reach the next test's Host.
        System.clearProperty("kaztoken.dir");
        host.stop();
    }

    private static JSONObject answer(Future<JSONObject> answer) throws Exception {
        // A bounded wait: a dialog left open fails the test with TimeoutException instead of
        // hanging it.
        return answer.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void getCertificatePathAnswersTheChosenKeyFile() throws Exception {
        host = JobSupport.startHost();
        // The job runs on another thread because its answer arrives only after the file chooser
        // closes.
        Future<JSONObject> answer = callLater(host, "getCertificatePath", "requestId", "1");
        JFileChooser chooser = find(dialog("Выберите файл ключа"), JFileChooser.class);
        // The chooser's filter must accept the .p12 key file and refuse a .txt file.
        assertTrue(chooser.getFileFilter().accept(key));
        assertFalse(chooser.getFileFilter().accept(new File("key.txt")));
        choose(key);
        JSONObject chosen = answer(answer);
        // Success answers code 200, storage PKCS12 and the absolute path of the chosen file.
        assertEquals("200", chosen.getString("code"));
        assertEquals("PKCS12", chosen.getString("storage"));
        assertEquals(key.getAbsolutePath(), chosen.getString("path"));

        answer = callLater(host, "getCertificatePath", "requestId", "2");
        // Cancelling the chooser gives code 500 and no path field.
        choose(null);
        JSONObject cancelled = answer(answer);
        assertEquals("500", cancelled.getString("code"));
        assertFalse(cancelled.has("path"));
    }

    @Test
    public void signXmlAsksForTheKeyFileAndItsPassword() throws Exception {
        host = JobSupport.startHost();
        // With no path in the request, signXml asks for the key file first and then its password.
        Future<JSONObject> answer = callLater(host, "signXml", "xml", "<doc/>");
        choose(key);
        // A wrong password shows an error dialog that must be closed before the job answers 500.
        typePasswordAndPress(dialog(PASSWORD_DIALOG), "wrong", "ОК");
        assertEquals("Неверный пароль", closeError());
        assertEquals("500", answer(answer).getString("code"));

        // A new job expects the chooser to appear again.
        answer = callLater(host, "signXml", "xml", "<doc><a>1</a></doc>");
        choose(key);
        typePasswordAndPress(dialog(PASSWORD_DIALOG), "secret", "ОК");
        JSONObject signed = answer(answer);
        assertEquals("200", signed.getString("code"));
        // Verified with HostJobsTest's XML signature check against the key's certificate.
        HostJobsTest.assertXmlSignatureVerifies(signed.getString("message"), certificate);
    }

    @Test
    public void signTextOffersTheLoadedKey() throws Exception {
        host = JobSupport.startHost();
        // Loading the key through getCertificateInfo first is what lets the key-choice dialog list
        // it.
        call(host, "getCertificateInfo", "path", key.getPath(), "password", "secret");
        byte[] data = {1, 2, 3};
        Future<JSONObject> answer = callLater(host, "signText", "base64data", Base64.getEncoder().encodeToString(data));
        JDialog keyDialog = dialog(KEY_DIALOG);
        button(keyDialog, "Файл ключа (PKCS#12)");
        // The loaded key is preselected.
        assertTrue(button(keyDialog, "RSA : ИВАНОВ ИВАН").isSelected());
        typePasswordAndPress(keyDialog, "secret", "Подписать");
        JSONObject signed = answer(answer);
        assertEquals("200", signed.getString("code"));
        // Checks the content, the signature and a time-stamp token over the signature.
        assertTimeStampedCms(signed.getString("message"), data, certificate);
    }

    @Test
    public void signFileSignsTheDownloadedBytesAndReportsCancelAndFailure() throws Exception {
        // 100,000 random bytes, so a signature over anything else cannot verify.
        byte[] file = new byte[100_000];
        new SecureRandom().nextBytes(file);
        // Port 0 lets the system pick a free loopback port, read back into url after start.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        });
        server.createContext("/slow", exchange -> {
            // Declares 409,600 bytes (100 × 4096) but sends one 4096-byte block every 100 ms,
            // about 10 seconds in all, leaving time to press cancel mid-download.
            exchange.sendResponseHeaders(200, 100 * 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[4096]);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A pool keeps the slow handler from blocking other exchanges; without it the server
        // handles every exchange on the single thread start creates.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort();
        try {
            host = JobSupport.startHost();
            call(host, "getCertificateInfo", "path", key.getPath(), "password", "secret");
            Future<JSONObject> answer = callLater(host, "signFile", "url", url + "/file");
            // A key is already loaded, so no chooser appears and the key-choice dialog is driven
            // directly.
            typePasswordAndPress(dialog(KEY_DIALOG), "secret", "Подписать");
            JSONObject signed = answer(answer);
            assertEquals("200", signed.getString("code"));
            assertTimeStampedCms(signed.getString("message"), file, certificate);

            answer = callLater(host, "signFile", "url", url + "/slow");
            // Cancelling in the download dialog shows an error dialog and the job answers 500.
            press(dialog("Загрузка файла"), "Отмена");
            assertEquals("Операция отменена пользователем", closeError());
            assertEquals("500", answer(answer).getString("code"));

            // A port nothing listens on makes the download fail, which shows the download-failure
            // error.
            answer = callLater(host, "signFile", "url", "http://localhost:" + JobSupport.closedPort() + "/file");
            assertEquals("Не удалось загрузить файл", closeError());
            assertEquals("500", answer(answer).getString("code"));
        } finally {
            // stop(0) closes the server without waiting for open exchanges, which also ends the
            // slow handler's writes.
            server.stop(0);
        }
    }

    @Test
    public void tokenSlotIsOfferedAndItsChosenKeySigns() throws Exception {
        // The second keyFile call adds an EC key under another alias to the same .p12 file, giving
        // a slot with two keys.
        File slot = JobSupport.keyFile("token/slot.p12", "tokenpw", "first", "RSA", "CN=ПЕТРОВ ПЁТР,C=KZ");
        JobSupport.keyFile("token/slot.p12", "tokenpw", "second", "EC", "CN=ПЕТРОВ ВТОРОЙ,C=KZ");
        // The folder holding the slot file; set before the job runs and cleared again in stop.
        System.setProperty("kaztoken.dir", slot.getParent());
        host = JobSupport.startHost();
        byte[] data = {4, 5, 6};
        Future<JSONObject> answer = callLater(host, "signText", "base64data", Base64.getEncoder().encodeToString(data));
        JDialog keyDialog = dialog(KEY_DIALOG);
        // The token button's label is a prefix plus the slot file's path; pressing it asks for the
        // slot password.
        press(keyDialog, "Казтокен - " + slot.getPath());
        typePasswordAndPress(dialog(PASSWORD_DIALOG), "tokenpw", "ОК");
        // The slot's keys appear only after it opens, so the test polls for the second key's
        // button.
        await(() -> button(keyDialog, "EC : ПЕТРОВ ВТОРОЙ"));
        // The slot's first key starts selected.
        assertTrue(button(keyDialog, "RSA : ПЕТРОВ ПЁТР").isSelected());
        // Once the slot is opened, the token button is no longer in the dialog.
        assertNull(button(keyDialog, "Казтокен"));
        // Selecting the EC key and signing needs no further password.
        press(keyDialog, "EC : ПЕТРОВ ВТОРОЙ");
        press(keyDialog, "Подписать");
        JSONObject signed = answer(answer);
        assertEquals("200", signed.getString("code"));
        // Verified against the second alias's certificate, which shows the chosen key did the
        // signing.
        assertTimeStampedCms(signed.getString("message"), data, JobSupport.certificate(slot, "tokenpw", "second"));
    }

    @Test
    public void uploaderCopiesTheFileAndStopsOnCancel() throws Exception {
        host = JobSupport.startHost();
        // Reflection through the bundle's class loader gives the class as the bundle loads it.
        Class<?> uploader = host.getBundle().loadClass("kz.jalvatra.cabinet.util.Uploader");
        Method upload = uploader.getMethod("upload", File.class);
        // 400,000 random bytes in a file under the test key folder.
        byte[] bytes = new byte[400_000];
        new SecureRandom().nextBytes(bytes);
        File file = new File(JobSupport.DIR, "upload.bin");
        Files.write(file.toPath(), bytes);

        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The returned status is compared through its string form, so its enum type need not be
        // visible here.
        assertEquals("DOWNLOADED", String.valueOf(upload.invoke(uploader.getConstructor(OutputStream.class).newInstance(copy), file)));
        assertArrayEquals(bytes, copy.toByteArray());

        // Every write sleeps 100 ms, slowing the copy enough to cancel it partway.
        ByteArrayOutputStream slow = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                super.write(b, off, len);
            }
        };
        Object slowUploader = uploader.getConstructor(OutputStream.class).newInstance(slow);
        // upload blocks, so it runs on another thread while this one presses cancel.
        Future<Object> status = Executors.newSingleThreadExecutor().submit(() -> upload.invoke(slowUploader, file));
        press(dialog("Загрузка файла"), "Отмена");
        assertEquals("CANCELED", String.valueOf(status.get(30, TimeUnit.SECONDS)));
        // Fewer bytes than the file show that copying stopped on cancel.
        assertTrue(slow.size() < bytes.length);
    }
}
