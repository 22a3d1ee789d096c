package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Access to localised resources.
 */
public class LocaleUtil {
    /**
     * Loads a resource bundle.
     *
     * @param baseName the bundle's name, such as a class name
     * @param locale the locale, null for the default one
     */
    public static ResourceBundle getResourceBundle(String baseName, Locale locale) {
        // A missing bundle makes this throw MissingResourceException.
        return ResourceBundle.getBundle(baseName, locale == null ? Locale.getDefault() : locale);
    }
}
