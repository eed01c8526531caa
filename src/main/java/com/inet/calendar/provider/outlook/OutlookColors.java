package com.inet.calendar.provider.outlook;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Maps Microsoft Outlook's {@code hexColor} / {@code color} fields to hex colors.
 *
 * <ul>
 *   <li>{@code hexColor} – an RGB string with or without a {@code #} prefix.</li>
 *   <li>{@code color} – a named preset such as {@code "LightBlue"}.</li>
 * </ul>
 */
final class OutlookColors
{

  /**
   * Returns the {@code #RRGGBB} color for an Outlook entry, or
   * {@code null} if no color is set.
   *
   * <p>Prefers {@code hexColor} and falls back to mapping the named
   * {@code color} preset to a hex value.</p>
   */
  static @Nullable String getColor( @Nonnull Map<String, Object> json )
  {
    // The hexColor field takes precedence; the named color is used only when hexColor is missing
    // or invalid.
    String hex = normalizeHex( asNonEmptyString( json.get( "hexColor" ) ) );
    if( hex != null )
      return hex;
    return namedColorToHex( asNonEmptyString( json.get( "color" ) ) );
  }

  private static @Nullable String normalizeHex( @Nullable String rgb )
  {
    if( rgb == null )
      return null;
    String hex = rgb.startsWith( "#" ) ? rgb.substring( 1 ) : rgb;
    // An 8-digit value such as "0078D4FF" becomes "0078D4".
    if( hex.length() == 8 )
      hex = hex.substring( 0, 6 ); // drop the trailing alpha channel
    // Any other length, such as 3-digit shorthand, is rejected.
    if( hex.length() != 6 )
      return null;
    for( int i = 0; i < hex.length(); i++ )
    {
      if( Character.digit( hex.charAt( i ), 16 ) < 0 )
        return null;
    }
    // Results are always uppercase with a leading "#".
    return "#" + hex.toUpperCase( Locale.ROOT );
  }

  private static @Nullable String namedColorToHex( @Nullable String name )
  {
    if( name == null )
      return null;
    // Names match case-insensitively; unknown names give null.
    return switch( name.toLowerCase( Locale.ROOT ) )
    {
      case "lightred" -> "#D13438";
      case "lightorange" -> "#D83B01";
      case "lightbrown" -> "#8E562E";
      case "lightyellow" -> "#FCE100";
      case "lightgreen" -> "#107C10";
      case "lightteal" -> "#008575";
      case "lightblue" -> "#0078D4";
      case "lightpink" -> "#E3008C";
      case "lightgray" -> "#8A8886";
      default -> null;
    };
  }

  private static @Nullable String asNonEmptyString( @Nullable Object value )
  {
    return value instanceof String s && !s.isEmpty() ? s : null;
  }
}
