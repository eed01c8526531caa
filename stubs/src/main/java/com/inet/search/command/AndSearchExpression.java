// Stand-in for the host's AND of search expressions.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.Map;

/**
 * Matches when all its expressions match (an empty one matches everything).
 */
public class AndSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {

    @Override
    public boolean matches( Map<String, ?> values ) {
        return stream().allMatch( expression -> expression.matches( values ) );
    }
}
