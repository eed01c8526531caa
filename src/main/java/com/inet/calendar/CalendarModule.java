/*
 * Describes the calendar as an Angular module of the remote GUI. It supplies a localized name and
 * description, the URL path /calendar, an SVG icon and a colour. Its flags mark the module as not
 * internal and as needing a logged-in user.
 */
package com.inet.calendar;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * Module description for the calendar.
 *
 */
public class CalendarModule extends AngularModule
{

    @Override
    public String getName()
    {
        return CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.module.id" );
    }

    @Override
    public String getPath()
    {
        return "/calendar";
    }

    @Override
    public String getDescription()
    {
        return CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.module.description" );
    }

    @Override
    public URL getBigIconUrl( int size )
    {
        // The size argument is not used, so every requested size gets this one SVG resource.
        return getClass().getResource( "/com/inet/calendar/images/calendar.svg" );
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public Permission getRequiredPermission()
    {
        return null;
    }

    @Override
    public boolean authenticationRequired()
    {
        return true;
    }

    @Override
    public String getColor()
    {
        return "#2E86C1";
    }
}
