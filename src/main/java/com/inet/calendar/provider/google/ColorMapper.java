package com.inet.calendar.provider.google;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves Google Calendar event colors and maps legacy Google palette colors onto the current Google
 * palette.
 */
final class ColorMapper
{

  /**
   * Resolves the display color from the raw event JSON and the account's color palettes.
   * <p>
   * The direct event {@code backgroundColor} is tried first, the {@code colorId} looked up in the
   * calendar palette is used as fallback.
   * </p>
   *
   * @param event the raw event JSON
   * @param colors the response of {@code GET /colors}, may be {@code null}
   * @return the resolved Google calendar color, or {@code null} when nothing could be resolved
   */
  static @Nullable String resolveColor( @Nonnull Map<String, Object> event, @Nullable Map<String, Object> colors )
  {
    // A direct backgroundColor wins over the colorId palette lookup. Both pass the same hex check
    // and legacy mapping.
    String directColor = validHexColor( asNonEmptyString( event.get( "backgroundColor" ) ) );
    if( directColor != null )
    {
      return mapToGoogleColor( directColor );
    }
    // The event's colorId is resolved in the calendar palette section here, not the event section.
    String paletteColor = lookupBackground( event, colors, "calendar" );
    return paletteColor != null ? mapToGoogleColor( paletteColor ) : null;
  }

  /**
   * Maps a legacy Google palette color to the matching current Google color.
   *
   * @param hex color as {@code #rrggbb}
   * @return the mapped Google color, or the input unchanged when it is not a known legacy color
   */
  static @Nonnull String mapToGoogleColor( @Nonnull String hex )
  {
    // The match ignores case. Unknown colors are returned in their original case.
    switch( hex.toLowerCase( Locale.ROOT ) )
    {
      case "#f83a22", "#d06b64", "#ac725e", "#dc2127":
        return "#d50000";
      case "#fa573c", "#ff7537", "#ffb878":
        return "#f4511e";
      case "#ffad46", "#fad165", "#fbe983", "#fbd75b":
        return "#f6bf26";
      case "#42d692", "#7ae7bf":
        return "#33b679";
      case "#16a765", "#51b749":
        return "#0b8043";
      case "#7bd148", "#b3dc6c":
        return "#7cb342";
      case "#9fe1e7", "#92e1c0", "#46d6db":
        return "#039be5";
      case "#9fc6e7", "#4986e7", "#5484ed":
        return "#3f51b5";
      case "#9a9cff", "#a4bdfc":
        return "#7986cb";
      case "#b99aff", "#a47ae2", "#cd74e6", "#dbadff":
        return "#8e24aa";
      case "#f691b2", "#cca6ac", "#cabdbf", "#ff887c":
        return "#e67c73";
      case "#c2c2c2", "#e1e1e1":
        return "#616161";
      default:
        return hex;
    }
  }

  /**
   * Resolves the color of a single {@code Event} from its {@code colorId} in the event palette.
   * 
   * @param event the raw event JSON
   * @param colors the response of {@code GET /colors}, may be {@code null}
   * @return the resolved Google event color, or {@code null} when nothing could be resolved
   */
  static @Nullable String resolveEventColor( @Nonnull Map<String, Object> event, @Nullable Map<String, Object> colors )
  {
    // Unlike resolveColor, no direct backgroundColor is consulted here.
    String paletteColor = lookupBackground( event, colors, "event" );
    return paletteColor != null ? mapToGoogleColor( paletteColor ) : null;
  }

  /*
   * Palette lookup shared by calendar and event colors: resolves the event colorId against the account's color palettes (section 'calendar' or 'event')
   */
  private static @Nullable String lookupBackground( @Nonnull Map<String, Object> event, @Nullable Map<String, Object> colors, @Nonnull String section )
  {
    String colorId = asNonEmptyString( event.get( "colorId" ) );
    if( colorId == null || colors == null )
    {
      return null;
    }
    Map<?, ?> palette = (Map<?, ?>)colors.get( section );
    if( palette == null )
    {
      return null;
    }
    Object entry = palette.get( colorId );
    // Palette entries that are not objects are treated as missing.
    if( entry instanceof Map<?, ?> )
    {
      return validHexColor( asNonEmptyString( ((Map<?, ?>)entry).get( "background" ) ) );
    }
    return null;
  }

  /*
   * returns the color as {@code #rrggbb}, or {@code null} when it is missing or malformed
   */
  private static @Nullable String validHexColor( @Nullable String hex )
  {
    if( hex == null || !hex.startsWith( "#" ) )
    {
      return null;
    }
    // Only the '#' prefix and the length are checked. Nine characters are taken as #rrggbbaa, so
    // "#112233ff" becomes "#112233".
    if( hex.length() == 9 ) // drop alpha channel
    {
      return hex.substring( 0, 7 );
    }
    return hex.length() == 7 ? hex : null;
  }

  private static @Nullable String asNonEmptyString( @Nullable Object value )
  {
    // Non-string values such as numbers count as missing.
    if( value instanceof String && !((String)value).isEmpty() )
    {
      return (String)value;
    }
    return null;
  }
}
