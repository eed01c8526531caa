// Stand-in for the host's com.inet.field.SelectOptionResult: one chunk of select options.
package com.inet.field;

import java.util.List;

/**
 * A chunk of options and the total count.
 */
public class SelectOptionResult {

    private int total;

    private List<SelectOption> options;

    /**
     * @param total the number of all options
     * @param options the options of this chunk
     */
    public SelectOptionResult( int total, List<SelectOption> options ) {
        this.total = total;
        this.options = options;
    }
}
