// The actions for the events the server sends over the web socket.
var calendarLocationActions = {
    handle: function( name, data ) {
        var model = calendarController;
        switch( name ) {
            case 'calendar.list':
                model.calendars = {};
                data.forEach( function( calendar ) { model.calendars[calendar.id] = calendar; } );
                break;
            case 'calendar.events':
                model.events = data.events;
                break;
            case 'calendar.event.created':
                model.events = model.events.concat( data );
                break;
            case 'calendar.event.updated':
            case 'calendar.event.deleted':
                model.events = model.events.filter( function( event ) { return event.id !== data.eventId && event.masterId !== data.eventId; } )
                                           .concat( data.events || [] );
                break;
            case 'calendar.cleared':
                model.events = model.events.filter( function( event ) { return event.calendarId !== data; } );
                break;
            default:
                return;
        }
        model.render();
    }
};
