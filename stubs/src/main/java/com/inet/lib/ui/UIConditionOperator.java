// Stand-in for the host's com.inet.lib.ui.UIConditionOperator.
package com.inet.lib.ui;

/**
 * How a {@link UICondition} is evaluated by the client.
 */
public enum UIConditionOperator {
    AND, OR, EQ, EMPTY, LT
}
