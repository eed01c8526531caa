// Stand-in for the host's search index: an in-memory index over an AbstractSearchDataCache.
package com.inet.search.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

/**
 * Holds the tag values of every key of its data cache in memory and searches them. {@link #setData}
 * fills it and subscribes it to the cache's changes.
 * @param <K> the key type
 */
public class IndexSearchEngine<K> implements SearchDataCacheChangeListener<K> {

    /** A token of a phrase: an optional "tag:" and a value, quoted or not. */
    private static final Pattern TOKEN = Pattern.compile( "(?:([^\\s:\"]+):)?(\"[^\"]*\"?|\\S*)" );

    private static final String[] OPERATOR_PREFIXES = { ">=", "<=", ">", "<", "=" };

    private static final SearchTermOperator[] OPERATORS = { SearchTermOperator.GE, SearchTermOperator.LE, SearchTermOperator.GT, SearchTermOperator.LT, SearchTermOperator.Equals };

    private final Map<String, SearchTag> tags = new LinkedHashMap<>();

    private final Map<String, ConditionTokenMatcher<K>> matchers = new LinkedHashMap<>();

    private final Map<K, Map<String, Object>> index = new ConcurrentHashMap<>();

    private AbstractSearchDataCache<K> data;

    private String primaryTag = "";

    private volatile boolean running;

    private volatile long indexed;

    private volatile long toBeIndexed;

    /**
     * @param name the index name
     * @param version the version of the index layout
     * @param persistent accepted only; the index is held in memory
     * @param keyType the key type
     * @param distributed accepted only
     * @throws IOException declared by the host; not thrown here
     */
    public IndexSearchEngine( String name, String version, boolean persistent, Class<K> keyType, boolean distributed ) throws IOException {
    }

    public void addTag( SearchTag tag ) {
        tags.put( tag.getName().toLowerCase(), tag );
    }

    /**
     * @param tag the tag whose values order the results of {@link #simpleSearch}
     */
    public void setPrimaryTag( SearchTag tag ) {
        primaryTag = tag.getName();
    }

    public void addTokenMatcher( ConditionTokenMatcher<K> matcher ) {
        matchers.put( matcher.getTag().toLowerCase(), matcher );
    }

    /**
     * Indexes every entry of the cache and follows its changes from now on.
     * @param cache the data
     * @param threads accepted only; indexing runs in the caller's thread
     */
    public void setData( AbstractSearchDataCache<K> cache, int threads ) {
        data = cache;
        cache.addListener( this );
        reIndex();
    }

    /**
     * Reads all entries of the cache again in a background thread.
     */
    public void reIndexAsync() {
        running = true;
        Thread thread = new Thread( this::reIndex, "search-reindex" );
        thread.setDaemon( true );
        thread.start();
    }

    private synchronized void reIndex() {
        running = true;
        try {
            List<K> keys = new ArrayList<>();
            data.forEach( keys::add );
            toBeIndexed = keys.size();
            indexed = 0;
            index.keySet().retainAll( new HashSet<>( keys ) );
            for( K key : keys ) {
                Map<String, Object> values = null;
                try {
                    values = data.getCacheEntry( key );
                } catch( RuntimeException e ) {
                    // an entry that cannot be read stays out of the index
                }
                if( values != null ) {
                    index.put( key, values );
                } else {
                    index.remove( key );
                }
                indexed++;
            }
        } finally {
            running = false;
        }
    }

    public boolean isReindexRunning() {
        return running;
    }

    /**
     * @param indexCount the number of entries in the index
     * @return the current state
     */
    public IndexerStatus getIndexerStatus( int indexCount ) {
        return new IndexerStatus( running, indexed, toBeIndexed, indexCount );
    }

    public int getIndexCountOfIDs() {
        return index.size();
    }

    @Override
    public void entryAdded( K key, Map<String, Object> values ) {
        index.put( key, values );
    }

    @Override
    public void entryChanged( K key, Map<String, Object> oldValues, Map<String, Object> newValues ) {
        index.put( key, newValues );
    }

    @Override
    public void entryRemoved( K key, Map<String, Object> values ) {
        index.remove( key );
    }

    /**
     * @param command the conditions, joined by AND
     * @return the matching keys, ordered by the primary tag
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public Set<K> simpleSearch( SearchCommand command ) {
        Comparator<Map.Entry<K, Map<String, Object>>> order = Comparator.comparing( entry -> (Comparable)entry.getValue().get( primaryTag ), Comparator.nullsLast( Comparator.naturalOrder() ) );
        return index.entrySet().stream().filter( entry -> command.getSearchExpression().matches( entry.getValue() ) ).sorted( order )
                    .map( Map.Entry::getKey ).collect( Collectors.toCollection( LinkedHashSet::new ) );
    }

    /**
     * @param tag the tag
     * @param startsWith only values starting with this, ignoring case; null for all
     * @param filter the keys to use
     * @return each distinct value of the tag (collections give each element) with the keys carrying it, sorted by value
     */
    public Iterator<Map.Entry<String, Set<K>>> createEntryIterator( SearchTag tag, String startsWith, Predicate<K> filter ) {
        return values( tag, startsWith, filter ).entrySet().iterator();
    }

    /**
     * Like {@link #createEntryIterator}, the values only.
     */
    public Iterator<String> createDisplayValuesIterator( SearchTag tag, String startsWith, Predicate<K> filter ) {
        return values( tag, startsWith, filter ).keySet().iterator();
    }

    private Map<String, Set<K>> values( SearchTag tag, String startsWith, Predicate<K> filter ) {
        String prefix = startsWith == null ? "" : startsWith.toLowerCase();
        Map<String, Set<K>> values = new TreeMap<>();
        index.forEach( ( key, entry ) -> {
            Object value = entry.get( tag.getName() );
            if( value != null && filter.test( key ) ) {
                for( Object token : value instanceof Collection<?> c ? c : List.of( value ) ) {
                    if( token.toString().toLowerCase().startsWith( prefix ) ) {
                        values.computeIfAbsent( token.toString(), v -> new HashSet<>() ).add( key );
                    }
                }
            }
        } );
        return values;
    }

    /**
     * Suggests for the last word of a phrase: the search fields starting with it, or for "tag:partial" the values of
     * that tag starting with partial.
     * @param phrase the typed phrase
     * @param filter the maximum count and the keys whose values may be suggested
     * @return the suggestions
     */
    public List<SuggestedValue> getSuggestedValues( String phrase, SuggestedValuesFilter<K> filter ) {
        String[] words = phrase.toLowerCase().split( "\\s+", -1 );
        String word = words[words.length - 1];
        int colon = word.indexOf( ':' );
        List<SuggestedValue> result = new ArrayList<>();
        if( colon < 0 ) {
            for( ConditionTokenMatcher<K> matcher : matchers.values() ) {
                if( matcher.isSuggestedTag() && suggests( matcher.getTag(), matcher.getDisplayName(), word ) ) {
                    result.add( new SuggestedValue( SuggestedValue.Type.FIELD, matcher.getTag(), matcher.getDisplayName() ) );
                }
            }
            for( SearchTag tag : tags.values() ) {
                if( tag.isSuggested() && !matchers.containsKey( tag.getName().toLowerCase() ) && suggests( tag.getName(), tag.getDisplayName(), word ) ) {
                    result.add( new SuggestedValue( SuggestedValue.Type.FIELD, tag.getName(), tag.getDisplayName() ) );
                }
            }
        } else {
            String name = word.substring( 0, colon );
            String partial = word.substring( colon + 1 );
            ConditionTokenMatcher<K> matcher = matchers.get( name );
            SearchTag tag = tags.get( name );
            Iterator<String> values = matcher != null ? matcher.createDisplayValuesIterator( partial, filter.getCondition() )
                            : tag != null ? createDisplayValuesIterator( tag, partial, filter.getCondition() ) : Collections.emptyIterator();
            while( values.hasNext() ) {
                String value = values.next();
                if( value.toLowerCase().startsWith( partial ) ) {
                    String token = value.matches( ".*[\\s\"].*" ) ? '"' + value.replace( "\"", "" ) + '"' : value;
                    result.add( new SuggestedValue( SuggestedValue.Type.FIELDVALUE, name + ':' + token, value ) );
                }
            }
        }
        return result.subList( 0, Math.min( result.size(), filter.getMaxValues() ) );
    }

    private static boolean suggests( String tag, String displayName, String word ) {
        return tag.toLowerCase().startsWith( word ) || (displayName != null && displayName.toLowerCase().startsWith( word ));
    }

    /**
     * Parses a typed phrase (see TextSearchCommandBuilder). A "tag:value" token goes to the token matcher of the tag,
     * or else to a condition on the tag of that name; the value may start with &gt;= &lt;= &gt; &lt; or = for the
     * operator (default Contains). Any other word must be contained in one of the text tags or match a matcher used for
     * free search. All tokens are joined by AND; an AND from a matcher is added as its parts.
     * @param phrase the phrase
     * @return the command
     */
    public SearchCommand createTextSearchCommand( String phrase ) {
        SearchCommand command = new SearchCommand();
        Matcher token = TOKEN.matcher( phrase.toLowerCase() );
        while( token.find() ) {
            if( token.group().isEmpty() ) {
                continue;
            }
            String name = token.group( 1 );
            ConditionTokenMatcher<K> matcher = name == null ? null : matchers.get( name );
            SearchTag tag = name == null ? null : tags.get( name );
            boolean tagged = matcher != null || tag != null;
            String value = tagged ? token.group( 2 ) : token.group();
            boolean quoted = value.startsWith( "\"" );
            value = value.replace( "\"", "" );
            SearchTermOperator operator = SearchTermOperator.Contains;
            for( int i = 0; i < OPERATORS.length && tagged; i++ ) {
                if( value.startsWith( OPERATOR_PREFIXES[i] ) ) {
                    operator = OPERATORS[i];
                    value = value.substring( OPERATOR_PREFIXES[i].length() );
                    break;
                }
            }
            SearchExpression expression;
            if( matcher != null ) {
                expression = matcher.createSearchExpression( value, operator, quoted, false );
            } else if( tag != null ) {
                expression = new SearchCondition( tag.getName(), operator, value );
            } else {
                List<SearchExpression> options = new ArrayList<>();
                for( SearchTag textTag : tags.values() ) {
                    if( textTag.isTextTag() ) {
                        options.add( new SearchCondition( textTag.getName(), SearchTermOperator.Contains, value ) );
                    }
                }
                for( ConditionTokenMatcher<K> freeMatcher : matchers.values() ) {
                    if( freeMatcher.isUsedForFreeSearch() ) {
                        options.add( freeMatcher.createSearchExpression( value, SearchTermOperator.Contains, quoted, false ) );
                    }
                }
                expression = values -> options.stream().anyMatch( option -> option.matches( values ) );
            }
            if( expression instanceof AndSearchExpression and ) {
                command.getSearchExpression().addAll( and );
            } else {
                command.getSearchExpression().add( expression );
            }
        }
        return command;
    }
}
