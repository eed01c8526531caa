/*
 * Reports whether a calendar URL needs authentication. invoke validates the URL with
 * DetectCalendar.isValidUrl, hands it to CalendarProviderDetector.detectAuthRequirement and copies
 * the detector's flag, scheme and message into a DetectAuthResponse. An invalid URL is rejected
 * with a ClientMessageException before any detection runs.
 */
package com.inet.calendar.client.handler;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.provider.detect.CalendarProviderDetector;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server method that detects whether a given URL requires authentication.
 */
@JsonData
public class DetectAuth extends ServiceMethod<DetectAuth.DetectAuthRequest, DetectAuth.DetectAuthResponse> {

    /**
     * Carries only the URL to test; its validity is checked in invoke, not here.
     */
    @JsonData
    public static class DetectAuthRequest {
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl( String url ) {
            this.url = url;
        }
    }

    @JsonData
    public static class DetectAuthResponse {
        private boolean         required;
        /**
         * Nullable; copied unchanged from the detector's auth scheme.
         */
        private @Nullable String mechanism;
        private String          description;

        public DetectAuthResponse() {
        }

        public DetectAuthResponse( boolean required, String mechanism, String description ) {
            this.required = required;
            this.mechanism = mechanism;
            this.description = description;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired( boolean required ) {
            this.required = required;
        }

        public String getMechanism() {
            return mechanism;
        }

        public void setMechanism( String mechanism ) {
            this.mechanism = mechanism;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription( String description ) {
            this.description = description;
        }
    }


    @Override
    public @Nonnull DetectAuthResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
                                                DetectAuthRequest payload )
            throws IOException {
        String url = payload.url;

        if( !DetectCalendar.isValidUrl( url ) ) {
            throw new ClientMessageException( CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.urlinvalid" ) );
        }

        CalendarProviderDetector.AuthRequirement result = CalendarProviderDetector.detectAuthRequirement( url );
        // required, mechanism and description take the values of getRequiresAuth, getAuthScheme
        // and getMessage, in that order.
        return new DetectAuthResponse( result.getRequiresAuth(), result.getAuthScheme(), result.getMessage() );
    }


    @Override
    public String getMethodName() {
        return "calendar.detectAuth";
    }


    @Override
    public short getMethodType() {
        return 1;
    }

}
