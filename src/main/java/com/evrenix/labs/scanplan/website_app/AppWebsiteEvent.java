/*
 * Callback for a change in the backend connection, given the connection's id.
 */
package com.evrenix.labs.scanplan.website_app;

public interface AppWebsiteEvent
{
    void backendConnectionChanged(String connectionId);
}
