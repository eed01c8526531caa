/*
 * Immutable record of a calendar's display style: optional name, description and color, plus a
 * read-only flag.
 */
package com.inet.calendar.provider;

import javax.annotation.Nullable;

/**
 * Style of a calendar
 *
 */
public record CalendarStyle(@Nullable String name, @Nullable String description, @Nullable String color, boolean readOnly) {

    @Nullable
    public String getColorWithoutAlpha() {
        // Only a nine-character value starting with '#' is cut to its first seven characters, e.g.
        // "#11223344" becomes "#112233"; null or any other color is returned unchanged.
        if( color != null && color.length() == 9 && color.startsWith( "#" ) ) {
            return color.substring( 0, 7 );
        }
        return color;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
