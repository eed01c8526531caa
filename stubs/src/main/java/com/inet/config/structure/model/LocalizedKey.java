// Stand-in for the host's com.inet.config.structure.model.LocalizedKey: a key with its localized label.
package com.inet.config.structure.model;

/**
 * A key plus its already localized label.
 */
public class LocalizedKey {

    private String key;

    private String label;

    /**
     * @param key the key
     * @param label the localized label
     */
    public LocalizedKey( String key, String label ) {
        this.key = key;
        this.label = label;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }
}
