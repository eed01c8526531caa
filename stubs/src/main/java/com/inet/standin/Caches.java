// Stand-in for the host's maintenance page of caches: lists the registered caches and runs their actions.
package com.inet.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.plugin.ServerPluginManager;

/**
 * GET /standin/cache lists each MaintenanceCacheExtension (title, details, progress, polling); POST
 * /standin/cache/&lt;position in that list&gt; runs its action and answers the action's message.
 */
final class Caches {

    private Caches() {
    }

    static void register() {
        HostServer.ROUTES.put( "cache", ( request, response ) -> {
            List<MaintenanceCacheExtension> caches = ServerPluginManager.getInstance().get( MaintenanceCacheExtension.class );
            if( "POST".equals( request.getMethod() ) ) {
                HostServer.writeJson( response, caches.get( Integer.parseInt( request.getPathInfo().substring( "/cache/".length() ) ) ).getCacheAction().executeAction() );
                return;
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for( MaintenanceCacheExtension cache : caches ) {
                cache.getCacheAction().updateAction();
                list.add( Map.of( "title", cache.getTitle(), "details", cache.getDetailsMessage(), "progress", cache.getProgress(), "polling", cache.getNeedsPolling() ) );
            }
            HostServer.writeJson( response, list );
        } );
    }
}
