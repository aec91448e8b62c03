/*
 * Lets a setup page advance its host's pager or end the setup.
 */
package com.evrenix.labs.scanplan.setup_assistant;

public interface SetupStepController
{
    boolean nextPage();
    void finish();
}
