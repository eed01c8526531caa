// Stand-in for the host's search condition.
package com.inet.search.command;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Compares the values of one tag with a value. Numbers compare as numbers, anything else by its
 * string form ignoring case; a collection value matches if one element does.
 */
public class SearchCondition implements SearchExpression {

    /** The comparison. IN takes a collection; Contains is a substring test. */
    public enum SearchTermOperator {
        Equals, IN, GE, GT, LE, LT, Contains
    }

    private final String field;

    private final SearchTermOperator operator;

    private final Object value;

    public SearchCondition( String field, SearchTermOperator operator, Object value ) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    /**
     * @param ignoreCase accepted only; strings are always compared ignoring case here
     */
    public SearchCondition( String field, SearchTermOperator operator, Object value, boolean ignoreCase ) {
        this( field, operator, value );
    }

    /**
     * @return the tag name
     */
    public String getLeftOperand() {
        return field;
    }

    /**
     * @return the value compared with
     */
    public Object getRightOperand() {
        return value;
    }

    @Override
    public boolean matches( Map<String, ?> values ) {
        Object entryValue = values.get( field );
        Collection<?> tokens = entryValue instanceof Collection<?> c ? c : entryValue == null ? List.of() : List.of( entryValue );
        return tokens.stream().anyMatch( this::test );
    }

    private boolean test( Object token ) {
        return switch( operator ) {
            case Equals -> compare( token, value ) == 0;
            case IN -> ((Collection<?>)value).stream().anyMatch( element -> compare( token, element ) == 0 );
            case GE -> compare( token, value ) >= 0;
            case GT -> compare( token, value ) > 0;
            case LE -> compare( token, value ) <= 0;
            case LT -> compare( token, value ) < 0;
            case Contains -> token.toString().toLowerCase().contains( String.valueOf( value ).toLowerCase() );
        };
    }

    private static int compare( Object a, Object b ) {
        return a instanceof Number x && b instanceof Number y ? Long.compare( x.longValue(), y.longValue() ) : a.toString().compareToIgnoreCase( String.valueOf( b ) );
    }
}
