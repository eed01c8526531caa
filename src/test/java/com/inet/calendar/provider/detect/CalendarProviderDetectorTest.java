/*
 * Checks how CalendarProviderDetector classifies URLs and their authentication needs. Known hosts
 * are decided from the URL text alone, with no credentials given. A URL on the local host is
 * judged by the server's answer, and an HTML error page yields UNKNOWN. detectAuthRequirement
 * reports for each URL whether authentication is needed and which scheme.
 */
package com.inet.calendar.provider.detect;

import static com.inet.standin.TestHost.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.inet.calendar.provider.detect.CalendarProviderDetector.DetectedProvider;
import com.inet.lib.util.Encryption;

/**
 * The detector's decisions: by the URL's text first, then by how the server at the URL answers.
 */
public class CalendarProviderDetectorTest {

    @Test
    public void decisions() throws Exception {
        DetectedProvider googleFeed = CalendarProviderDetector.detectProvider( "https://calendar.google.com/calendar/ical/team%40example.com/basic.ics", null );
        assertEquals( "ICS", googleFeed.type() );
        assertTrue( googleFeed.readonly() );
        // The cid parameter carries the calendar id as URL-safe Base64, and the detector must
        // decode it back into calendarId.
        String cid = Base64.getUrlEncoder().encodeToString( "team@group.calendar.google.com".getBytes( StandardCharsets.UTF_8 ) );
        DetectedProvider google = CalendarProviderDetector.detectProvider( "https://calendar.google.com/calendar/u/0?cid=" + cid, null );
        assertEquals( "GOOGLE", google.type() );
        assertEquals( "team@group.calendar.google.com", google.calendarId() );
        assertEquals( "OUTLOOK", CalendarProviderDetector.detectProvider( "https://graph.microsoft.com/v1.0/me/calendars/x", null ).type() );

        // Credentials are passed as Encryption.encodePassword makes them from user:password.
        String auth = Encryption.encodePassword( "admin:admin" );
        assertEquals( "UNKNOWN", CalendarProviderDetector.detectProvider( url() + "/remotegui/none", auth ).type(), "an HTML error page" );

        // A public ICS feed URL needs no authentication, while the Graph API URL reports OAuth2.
        assertFalse( CalendarProviderDetector.detectAuthRequirement( "https://calendar.google.com/calendar/ical/x/basic.ics" ).requiresAuth() );
        assertEquals( "OAuth2", CalendarProviderDetector.detectAuthRequirement( "https://graph.microsoft.com/v1.0/me/calendars" ).authScheme() );
    }
}
