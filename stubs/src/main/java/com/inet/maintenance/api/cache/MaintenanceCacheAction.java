// Stand-in for the host's maintenance plug-in: an action on a cache, offered on the maintenance page.
package com.inet.maintenance.api.cache;

import com.inet.http.ClientMessageException;

/**
 * A cache action; its key, state and title are read by the JSON layer.
 */
public abstract class MaintenanceCacheAction {

    private final String key;

    private boolean enabled = true;

    private String title;

    /**
     * @param key the unique key
     */
    protected MaintenanceCacheAction( String key ) {
        this.key = key;
    }

    /**
     * @return the unique key
     */
    public String getKey() {
        return key;
    }

    /**
     * Brings state and title up to date before the action is shown.
     */
    public abstract void updateAction();

    /**
     * Runs the action.
     * @return the message for the user
     * @throws ClientMessageException if the action cannot run
     */
    public abstract String executeAction() throws ClientMessageException;

    /**
     * @param enabled whether the action can be run
     */
    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    /**
     * @param title the button title
     */
    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * @return the message for a started action
     */
    public String getDefaultExecuteActionMessage() {
        return "The action has been started.";
    }
}
