package beldetia.marvin.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user's settings, each a named text value.
 */
public class UserSettings {
    /**
     * LinkedHashMap keeps the settings in the order they were first set; replacing a value keeps
     * its place.
     */
    private final Map<String, String> settings = new LinkedHashMap<>();

    /**
     * Sets a setting, replacing its earlier value.
     *
     * @param key   the setting's name
     * @param value its value
     */
    public void setProperty(String key, String value) {
        settings.put(key, value);
    }

    /**
     * Returns every setting.
     *
     * @return a read-only map of the settings by name, never null
     */
    public Map<String, String> getPropertyMap() {
        // This is a view, so later setProperty calls show through it.
        return Collections.unmodifiableMap(settings);
    }
}
