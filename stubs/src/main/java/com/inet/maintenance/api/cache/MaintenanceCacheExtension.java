// Stand-in for the host's maintenance plug-in: a cache shown on the maintenance page.
package com.inet.maintenance.api.cache;

/**
 * Describes a cache and its action.
 */
public interface MaintenanceCacheExtension {

    /**
     * @return the action
     */
    MaintenanceCacheAction getCacheAction();

    /**
     * @return the title
     */
    String getTitle();

    /**
     * @return the description
     */
    String getDescription();

    /**
     * @return the details text
     */
    String getDetailsMessage();

    /**
     * @return a link for more details, or null
     */
    String getDetailsLink();

    /**
     * @return true while the page should poll for progress
     */
    boolean getNeedsPolling();

    /**
     * @return the progress, 0 to 100
     */
    int getProgress();
}
