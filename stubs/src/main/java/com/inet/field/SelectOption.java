// Stand-in for the host's com.inet.field.SelectOption: one entry of a select list.
package com.inet.field;

/**
 * A value with its label.
 */
public class SelectOption {

    private String value;

    private String label;

    /**
     * @param value the value
     * @param label the label shown
     */
    public SelectOption( String value, String label ) {
        this.value = value;
        this.label = label;
    }
}
