// Stand-in for the host's task planner: when a form field is shown.
package com.inet.taskplanner.server.api.field;

/**
 * Compares the value of another field.
 */
public class FieldCondition {

    /**
     * The comparisons.
     */
    public enum OP {
        equals, notequal
    }

    private final String fieldKey;

    private final OP op;

    private final String value;

    private FieldCondition( String fieldKey, OP op, String value ) {
        this.fieldKey = fieldKey;
        this.op = op;
        this.value = value;
    }

    /**
     * @param field the field whose value is compared
     * @param op the comparison
     * @param value the value to compare with
     * @return a visibility condition
     */
    public static FieldCondition visible( Field field, OP op, String value ) {
        return new FieldCondition( field.getKey(), op, value );
    }
}
