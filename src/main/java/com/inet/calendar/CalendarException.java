package com.inet.calendar;

/**
 * A failure of a calendar operation, such as a provider or storage error.
 */
public class CalendarException extends Exception
{

    /**
     * @param message the description of the failure
     */
    public CalendarException( String message )
    {
        super( message );
    }

    /**
     * @param message the description of the failure
     * @param cause the cause
     */
    public CalendarException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * A failure whose message is meant to be shown to the user.
     */
    public static class CalendarMessageException extends CalendarException
    {

        /**
         * @param message the message for the user
         */
        public CalendarMessageException( String message )
        {
            super( message );
        }
    }

    /**
     * A failure that wraps a lower level cause, such as a network error.
     */
    public static class WrappedCalendarException extends CalendarException
    {

        /**
         * @param message the description of the failure
         * @param cause the wrapped cause
         */
        public WrappedCalendarException( String message, Throwable cause )
        {
            super( message, cause );
        }
    }
}
