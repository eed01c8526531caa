// Stand-in for the host's search command.
package com.inet.search.command;

import java.util.Arrays;

/**
 * A search: its expressions joined by AND.
 */
public class SearchCommand {

    private final AndSearchExpression expression = new AndSearchExpression();

    /**
     * @param expressions the first expressions
     */
    public SearchCommand( SearchExpression... expressions ) {
        expression.addAll( Arrays.asList( expressions ) );
    }

    /**
     * A search with one condition.
     */
    public SearchCommand( String field, SearchCondition.SearchTermOperator operator, Object value ) {
        this( new SearchCondition( field, operator, value ) );
    }

    /**
     * @return the expressions, to be changed in place
     */
    public AndSearchExpression getSearchExpression() {
        return expression;
    }
}
