// The calendar page: opens the web socket, asks for the current month and lists the calendars and events that come back.
var calendarController = {
    calendars: {},
    events: [],
    init: function() {
        var title = document.getElementById( 'title' );
        title.textContent = document.title;
        var socket = new WebSocket( ( location.protocol === 'https:' ? 'wss://' : 'ws://' ) + location.host + '/ws' );
        socket.onopen = function() {
            socket.send( JSON.stringify( { event: 'calendar.init', data: { date: calendarController.today(), view: 'month', source: 'page' } } ) );
        };
        socket.onmessage = function( message ) {
            var frame = JSON.parse( message.data );
            calendarLocationActions.handle( frame.event, frame.data );
        };
    },
    today: function() {
        var now = new Date();
        return now.getFullYear() + '-' + String( now.getMonth() + 1 ).padStart( 2, '0' ) + '-' + String( now.getDate() ).padStart( 2, '0' );
    },
    render: function() {
        var list = document.getElementById( 'calendars' );
        list.innerHTML = '';
        Object.keys( this.calendars ).forEach( function( id ) {
            var calendar = calendarController.calendars[id];
            var item = document.createElement( 'div' );
            item.className = 'calendar-item';
            item.style.borderLeftColor = calendar.color || '#2E86C1';
            item.textContent = calendar.name;
            list.appendChild( item );
        } );
        var events = document.getElementById( 'events' );
        events.innerHTML = '';
        this.events.sort( function( a, b ) { return a.startTime - b.startTime; } ).forEach( function( event ) {
            var item = document.createElement( 'div' );
            item.className = 'calendar-event';
            item.textContent = new Date( event.startTime ).toLocaleString() + ' ' + ( event.summary || '' );
            events.appendChild( item );
        } );
    }
};
document.addEventListener( 'DOMContentLoaded', function() { calendarController.init(); } );
