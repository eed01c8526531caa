// Stand-in for the host's task planner: creates series of one type.
package com.inet.taskplanner.server.api.series;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A type of series.
 * @param <S> the series it creates
 */
public abstract class SeriesFactory<S extends Series> {

    /** A trigger placeholder in a property value, such as "{timestamp}". */
    private static final Pattern PLACEHOLDER = Pattern.compile( "\\{[^{}]+\\}" );

    private final String extensionName;

    /**
     * @param extensionName the key of the series type
     */
    protected SeriesFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    /**
     * @return the key of the series type
     */
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @param taskId the task, or null for a new one
     * @return the description and fields
     */
    public abstract SeriesInfo getInformation( GUID taskId );

    /**
     * @param definition the settings
     * @param taskId the task
     * @throws ValidationException if the settings are not valid
     */
    public abstract void validate( SeriesDefinition definition, GUID taskId ) throws ValidationException;

    /**
     * @param definition the settings
     * @param taskId the task
     * @return the series
     */
    protected abstract S createInstanceFrom( SeriesDefinition definition, GUID taskId );

    /**
     * @param definition the settings
     * @return the summary
     */
    public abstract SummaryInfo getSummary( SeriesDefinition definition );

    /**
     * @return true if the series type can be used
     */
    public abstract boolean isAvailable();

    /**
     * @param definition the settings
     * @return the placeholder keys every item has
     */
    public abstract Set<String> getKeys( SeriesDefinition definition );

    /**
     * @param definition the settings
     * @param key a property key
     * @return true if the property holds a trigger placeholder, filled in only when the task runs
     */
    protected boolean hasTriggerPlaceholder( SeriesDefinition definition, String key ) {
        String value = definition.getProperty( key );
        return value != null && PLACEHOLDER.matcher( value ).find();
    }

    /**
     * @param definition the settings
     * @return true if any property holds a trigger placeholder
     */
    protected boolean hasTriggerPlaceholders( SeriesDefinition definition ) {
        return definition.getProperties().keySet().stream().anyMatch( key -> hasTriggerPlaceholder( definition, key ) );
    }

    /**
     * @param definition the settings
     * @return a summary listing the properties as entered
     */
    protected SummaryInfo getTriggerPlaceholderSummary( SeriesDefinition definition ) {
        List<SummaryEntry> entries = new ArrayList<>();
        definition.getProperties().forEach( ( key, value ) -> entries.add( new SummaryEntry( key, value ) ) );
        return new SummaryInfo( entries );
    }
}
