// Stand-in for the host's com.inet.lib.ui.UICondition: a condition on the form's values, evaluated by the client.
package com.inet.lib.ui;

import java.util.List;

/**
 * A condition on the values of a form: AND/OR over conditions, or a comparison of one value.
 */
public class UICondition {

    private final UIConditionOperator operator;

    private final String key;

    private final Object value;

    private final List<UICondition> conditions;

    /**
     * @param operator AND or OR
     * @param conditions the joined conditions
     */
    public UICondition( UIConditionOperator operator, UICondition... conditions ) {
        this( operator, null, null, List.of( conditions ) );
    }

    /**
     * @param operator the comparison
     * @param key the key of the compared value
     * @param value the value compared with
     */
    public UICondition( UIConditionOperator operator, String key, Object value ) {
        this( operator, key, value, null );
    }

    /**
     * @param operator a test of one value, e.g. EMPTY
     * @param key the key of the tested value
     */
    public UICondition( UIConditionOperator operator, String key ) {
        this( operator, key, null, null );
    }

    private UICondition( UIConditionOperator operator, String key, Object value, List<UICondition> conditions ) {
        this.operator = operator;
        this.key = key;
        this.value = value;
        this.conditions = conditions;
    }
}
