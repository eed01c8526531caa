/*
 * Translates between Windows time zone names and IANA time zone IDs using two lookup tables. A
 * static initializer fills both tables once, when the class is initialized, by calling register
 * for each pair. After that, the two public conversion methods only read the tables. Unmapped
 * input is passed through unchanged rather than rejected. Callers therefore get either a
 * translated name or their own value back.
 */
package com.inet.calendar.provider.outlook;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for converting between Windows time zone names and IANA time zone IDs.
 */
public final class OutlookTimeZoneMapper
{
  /**
   * Keyed by the exact Windows name, so lookups here are case-sensitive; for example "Tokyo
   * Standard Time" maps to "Asia/Tokyo".
   */
  private static final Map<String, String> windowsToIanaMap = new HashMap<>();

  /**
   * Holds each IANA ID twice, once as given and once lower-cased with Locale.ROOT, so
   * toWindowsZoneName can match regardless of the caller's letter case.
   */
  private static final Map<String, String> ianaToWindowsMap = new HashMap<>();

  /**
   * Each pair is written into both maps by register; if two lines shared a Windows name or an IANA
   * ID, the later line would overwrite the earlier value. In the "UTC-02" to "Etc/GMT+2" style
   * entries the signs are opposite because IANA Etc zones invert the sign of the offset.
   */
  static
  {
    register( "Afghanistan Standard Time", "Asia/Kabul" );
    register( "Alaskan Standard Time", "America/Anchorage" );
    register( "Aleutian Standard Time", "America/Adak" );
    register( "Altai Standard Time", "Asia/Barnaul" );
    register( "Arab Standard Time", "Asia/Riyadh" );
    register( "Arabian Standard Time", "Asia/Dubai" );
    register( "Arabic Standard Time", "Asia/Baghdad" );
    register( "Argentina Standard Time", "America/Buenos_Aires" );
    register( "Astrakhan Standard Time", "Europe/Astrakhan" );
    register( "Atlantic Standard Time", "America/Halifax" );
    register( "AUS Central Standard Time", "Australia/Darwin" );
    register( "AUS Eastern Standard Time", "Australia/Sydney" );
    register( "Azerbaijan Standard Time", "Asia/Baku" );
    register( "Azores Standard Time", "Atlantic/Azores" );
    register( "Bahia Standard Time", "America/Bahia" );
    register( "Bangladesh Standard Time", "Asia/Dhaka" );
    register( "Belarus Standard Time", "Europe/Minsk" );
    register( "Bougainville Standard Time", "Pacific/Bougainville" );
    register( "Canada Central Standard Time", "America/Regina" );
    register( "Cape Verde Standard Time", "Atlantic/Cape_Verde" );
    register( "Caucasus Standard Time", "Asia/Yerevan" );
    register( "Cen. Australia Standard Time", "Australia/Adelaide" );
    register( "Central America Standard Time", "America/Guatemala" );
    register( "Central Asia Standard Time", "Asia/Almaty" );
    register( "Central Brazilian Standard Time", "America/Cuiaba" );
    register( "Central Europe Standard Time", "Europe/Budapest" );
    register( "Central European Standard Time", "Europe/Warsaw" );
    register( "Central Pacific Standard Time", "Pacific/Guadalcanal" );
    register( "Central Standard Time", "America/Chicago" );
    register( "Central Standard Time (Mexico)", "America/Mexico_City" );
    register( "Chatham Islands Standard Time", "Pacific/Chatham" );
    register( "China Standard Time", "Asia/Shanghai" );
    register( "Cuba Standard Time", "America/Havana" );
    register( "Dateline Standard Time", "Etc/GMT+12" );
    register( "E. Africa Standard Time", "Africa/Nairobi" );
    register( "E. Australia Standard Time", "Australia/Brisbane" );
    register( "E. Europe Standard Time", "Europe/Chisinau" );
    register( "E. South America Standard Time", "America/Sao_Paulo" );
    register( "Easter Island Standard Time", "Pacific/Easter" );
    register( "Eastern Standard Time", "America/New_York" );
    register( "Eastern Standard Time (Mexico)", "America/Cancun" );
    register( "Egypt Standard Time", "Africa/Cairo" );
    register( "Ekaterinburg Standard Time", "Asia/Yekaterinburg" );
    register( "Fiji Standard Time", "Pacific/Fiji" );
    register( "FLE Standard Time", "Europe/Helsinki" );
    register( "Georgian Standard Time", "Asia/Tbilisi" );
    register( "GMT Standard Time", "Europe/London" );
    register( "Greenland Standard Time", "America/Nuuk" );
    register( "Greenwich Standard Time", "Atlantic/Reykjavik" );
    register( "GTB Standard Time", "Europe/Bucharest" );
    register( "Haiti Standard Time", "America/Port-au-Prince" );
    register( "Hawaiian Standard Time", "Pacific/Honolulu" );
    register( "India Standard Time", "Asia/Kolkata" );
    register( "Iran Standard Time", "Asia/Tehran" );
    register( "Israel Standard Time", "Asia/Jerusalem" );
    register( "Jordan Standard Time", "Asia/Amman" );
    register( "Kaliningrad Standard Time", "Europe/Kaliningrad" );
    register( "Korea Standard Time", "Asia/Seoul" );
    register( "Libya Standard Time", "Africa/Tripoli" );
    register( "Line Islands Standard Time", "Pacific/Kiritimati" );
    register( "Lord Howe Standard Time", "Australia/Lord_Howe" );
    register( "Magadan Standard Time", "Asia/Magadan" );
    register( "Magallanes Standard Time", "America/Punta_Arenas" );
    register( "Marquesas Standard Time", "Pacific/Marquesas" );
    register( "Mauritius Standard Time", "Indian/Mauritius" );
    register( "Middle East Standard Time", "Asia/Beirut" );
    register( "Montevideo Standard Time", "America/Montevideo" );
    register( "Morocco Standard Time", "Africa/Casablanca" );
    register( "Mountain Standard Time", "America/Denver" );
    register( "Mountain Standard Time (Mexico)", "America/Chihuahua" );
    register( "Myanmar Standard Time", "Asia/Yangon" );
    register( "N. Central Asia Standard Time", "Asia/Novosibirsk" );
    register( "Namibia Standard Time", "Africa/Windhoek" );
    register( "Nepal Standard Time", "Asia/Kathmandu" );
    register( "New Zealand Standard Time", "Pacific/Auckland" );
    register( "Newfoundland Standard Time", "America/St_Johns" );
    register( "Norfolk Standard Time", "Pacific/Norfolk" );
    register( "North Asia East Standard Time", "Asia/Irkutsk" );
    register( "North Asia Standard Time", "Asia/Krasnoyarsk" );
    register( "North Korea Standard Time", "Asia/Pyongyang" );
    register( "Omsk Standard Time", "Asia/Omsk" );
    register( "Pacific SA Standard Time", "America/Santiago" );
    register( "Pacific Standard Time", "America/Los_Angeles" );
    register( "Pacific Standard Time (Mexico)", "America/Tijuana" );
    register( "Pakistan Standard Time", "Asia/Karachi" );
    register( "Paraguay Standard Time", "America/Asuncion" );
    register( "Qyzylorda Standard Time", "Asia/Qyzylorda" );
    register( "Romance Standard Time", "Europe/Paris" );
    register( "Russia Time Zone 3", "Europe/Samara" );
    register( "Russia Time Zone 10", "Asia/Srednekolymsk" );
    register( "Russia Time Zone 11", "Asia/Kamchatka" );
    register( "Russian Standard Time", "Europe/Moscow" );
    register( "SA Eastern Standard Time", "America/Cayenne" );
    register( "SA Pacific Standard Time", "America/Bogota" );
    register( "SA Western Standard Time", "America/La_Paz" );
    register( "Saint Pierre Standard Time", "America/Miquelon" );
    register( "Sakhalin Standard Time", "Asia/Sakhalin" );
    register( "Samoa Standard Time", "Pacific/Apia" );
    register( "Sao Tome Standard Time", "Africa/Sao_Tome" );
    register( "Saratov Standard Time", "Europe/Saratov" );
    register( "SE Asia Standard Time", "Asia/Bangkok" );
    register( "Singapore Standard Time", "Asia/Singapore" );
    register( "South Africa Standard Time", "Africa/Johannesburg" );
    register( "South Sudan Standard Time", "Africa/Juba" );
    register( "Sri Lanka Standard Time", "Asia/Colombo" );
    register( "Sudan Standard Time", "Africa/Khartoum" );
    register( "Syria Standard Time", "Asia/Damascus" );
    register( "Taipei Standard Time", "Asia/Taipei" );
    register( "Tasmania Standard Time", "Australia/Hobart" );
    register( "Tocantins Standard Time", "America/Araguaina" );
    register( "Tokyo Standard Time", "Asia/Tokyo" );
    register( "Tomsk Standard Time", "Asia/Tomsk" );
    register( "Tonga Standard Time", "Pacific/Tongatapu" );
    register( "Transbaikal Standard Time", "Asia/Chita" );
    register( "Turkey Standard Time", "Europe/Istanbul" );
    register( "Turks And Caicos Standard Time", "America/Grand_Turk" );
    register( "Ulaanbaatar Standard Time", "Asia/Ulaanbaatar" );
    register( "US Eastern Standard Time", "America/Indianapolis" );
    register( "US Mountain Standard Time", "America/Phoenix" );
    register( "UTC", "UTC" );
    register( "UTC-02", "Etc/GMT+2" );
    register( "UTC-08", "Etc/GMT+8" );
    register( "UTC-09", "Etc/GMT+9" );
    register( "UTC-11", "Etc/GMT+11" );
    register( "UTC+12", "Etc/GMT-12" );
    register( "UTC+13", "Etc/GMT-13" );
    register( "Venezuela Standard Time", "America/Caracas" );
    register( "Vladivostok Standard Time", "Asia/Vladivostok" );
    register( "Volgograd Standard Time", "Europe/Volgograd" );
    register( "W. Australia Standard Time", "Australia/Perth" );
    register( "W. Central Africa Standard Time", "Africa/Lagos" );
    register( "W. Europe Standard Time", "Europe/Berlin" );
    register( "W. Mongolia Standard Time", "Asia/Hovd" );
    register( "West Asia Standard Time", "Asia/Tashkent" );
    register( "West Bank Standard Time", "Asia/Hebron" );
    register( "West Pacific Standard Time", "Pacific/Port_Moresby" );
    register( "Yakutsk Standard Time", "Asia/Yakutsk" );
    register( "Yukon Standard Time", "America/Whitehorse" );
  }

  /**
   * Converts a Windows time zone name to an IANA time zone ID.
   *
   * @param windowsZone Windows time zone name, may be {@code null}
   * @return corresponding IANA time zone ID or the input value when no mapping exists
   */
  @Nullable
  public static String toIanaZoneId( @Nullable String windowsZone )
  {
    // Null and empty input are returned as they came in, so this method can return null even for
    // non-null empty input's counterpart.
    if( windowsZone == null || windowsZone.isEmpty() )
    {
      return windowsZone;
    }
    // Unknown names fall back to the input itself, e.g. "Europe/Rome" (not a Windows name) comes
    // back as "Europe/Rome"; a differently cased "tokyo standard time" also comes back unchanged
    // because no lower-cased keys exist in this map.
    return windowsToIanaMap.getOrDefault( windowsZone, windowsZone );
  }

  /**
   * Converts an IANA time zone ID to a Windows time zone name.
   *
   * @param ianaZone IANA time zone ID, may be {@code null}
   * @return corresponding Windows time zone name or the input value when no mapping exists
   */
  @Nonnull
  public static String toWindowsZoneName( @Nullable String ianaZone )
  {
    // Unlike toIanaZoneId, a missing zone is mapped to a default here, so the result is never
    // null.
    if( ianaZone == null || ianaZone.isEmpty() )
    {
      return "UTC";
    }
    // An exact match returns directly without creating a lower-cased copy of the input.
    String windowsZone = ianaToWindowsMap.get( ianaZone );
    if( windowsZone != null )
    {
      return windowsZone;
    }
    // Second attempt against the lower-cased keys added by register, e.g. "AMERICA/NEW_YORK"
    // misses above, lower-cases to "america/new_york" and yields "Eastern Standard Time";
    // Locale.ROOT keeps the result independent of the default locale's casing rules.
    windowsZone = ianaToWindowsMap.get( ianaZone.toLowerCase( Locale.ROOT ) );
    if( windowsZone != null )
    {
      return windowsZone;
    }
    // No mapping found, so the IANA ID is returned as is, which means the result may not be a
    // Windows name at all.
    return ianaZone;
  }

  /**
   * Must only run from the static initializer, since the maps are plain HashMaps shared by every
   * caller.
   */
  private static void register( @Nonnull String windowsName, @Nonnull String ianaName )
  {
    windowsToIanaMap.put( windowsName, ianaName );
    ianaToWindowsMap.put( ianaName, windowsName );
    // This extra lower-cased key is what makes the case-insensitive fallback in toWindowsZoneName
    // work; for an already lower-case ID such as "utc" it simply rewrites the same entry.
    ianaToWindowsMap.put( ianaName.toLowerCase( Locale.ROOT ), windowsName );
  }
}
