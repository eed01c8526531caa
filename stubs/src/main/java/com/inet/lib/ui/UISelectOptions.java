// Stand-in for the host's com.inet.lib.ui.UISelectOptions: the options of a select field, chunk by chunk.
package com.inet.lib.ui;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;

/**
 * Supplies the options of a select field.
 */
public interface UISelectOptions {

    String getExtensionName();

    /**
     * @param value a stored value
     * @return the option showing it
     */
    SelectOption convertValue( Object value );

    SelectOptionResult getSelectValues( SelectOptionsRequest request );
}
