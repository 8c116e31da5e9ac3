/*
 * Declares one way to get the current list of chat agents.
 */
package co.lorbemex.android.service.api;

import co.lorbemex.android.data.model.Agent;

import java.util.List;

public interface AgentProvider {

    List<Agent> getAgents ();

}
