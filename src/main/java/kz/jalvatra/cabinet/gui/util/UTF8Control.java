/*
 * A ResourceBundle.Control that, when passed to ResourceBundle.getBundle, builds each bundle from
 * a UTF-8 Reader over its .properties file.
 */
package kz.jalvatra.cabinet.gui.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads a bundle's .properties file as UTF-8.
 */
public class UTF8Control extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IOException {
        // The resource name comes from the base name and locale, e.g. base messages with locale ru
        // gives messages_ru.properties; format and reload are not consulted.
        InputStream stream = loader.getResourceAsStream(toResourceName(toBundleName(baseName, locale), "properties"));
        if (stream == null) {
            // Null tells ResourceBundle to try the next candidate locale.
            return null;
        }
        // Closing the reader also closes the stream under it once the properties are read.
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }
}
