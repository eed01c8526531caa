// Stand-in for the host's com.inet.plugin.DynamicExtension: a live view of the extensions of one type.
package com.inet.plugin;

import java.util.List;

/**
 * The extensions registered with {@link DynamicExtensionManager} for one type; told when they change.
 * @param <T> the extension type
 */
public class DynamicExtension<T> {

    final Class<T> type;

    public DynamicExtension( Class<T> type ) {
        this.type = type;
        DynamicExtensionManager.getInstance().watch( this );
    }

    /**
     * @return the extensions registered now
     */
    public List<T> get() {
        return DynamicExtensionManager.getInstance().get( type );
    }

    /**
     * Called after an extension of the type was registered.
     * @param values the extensions registered now
     */
    public void valuesChanged( List<T> values ) {
    }

    void refresh() {
        valuesChanged( get() );
    }
}
