/*
 * Keeps agents keyed by "user-" plus their numeric id, with a separate state map where 0 means
 * unknown, 1 joined and 2 left. putAgent stores or replaces an agent. markJoined and markLeft
 * change only the state entry. getAgents returns every agent not marked left, oldest join first.
 * getActiveAgent uses the chat's own agent while it is joined, and otherwise the latest joiner
 * from that list.
 */
package co.lorbemex.android.service.api;

import co.lorbemex.android.data.model.Agent;
import co.lorbemex.android.data.model.Chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AgentRegistry implements AgentProvider {

    public final HashMap<String, Agent> agents = new HashMap<>();
    // Agent states by key: 0 = unknown, 1 = joined, 2 = left
    private final HashMap<String, Integer> agentStates = new HashMap<>();

    private boolean isJoined(int id) {
        return getAgentState(id) == 1;
    }

    private int getAgentState(int id) {
        final String key = "user-" + id;
        //noinspection ConstantConditions
        final int state = agentStates.get(key) == null ? 0 : agentStates.get(key);
        return state;
    }

    public final Agent getActiveAgent(Chat chat) {
        Agent agent = chat.agent;
        if (agent == null || !isJoined(agent.id)) {
            List<Agent> agents = getAgents();
            // With an empty list the chat's own agent is returned as is, even if it is null or not
            // joined.
            if (agents.size() > 0) {
                agent = agents.get(agents.size() - 1);
            }
        }
        return agent;
    }

    @Override
    public final List<Agent> getAgents() {
        final List<Agent> agents = new ArrayList<>();
        for (Map.Entry<String, Agent> entry : this.agents.entrySet()) {
            final Agent agent = entry.getValue();
            final int state = getAgentState(agent.id);
            // Unknown (0) is kept alongside joined, so only agents marked left (2) are dropped.
            if (state == 1 || state == 0) {
                agents.add(agent);
            }
        }
        Collections.sort(agents, new Comparator<Agent>() {
            @Override
            public int compare(Agent o1, Agent o2) {
                return Long.compare(o1.joinTime, o2.joinTime);
            }
        });
        return agents;
    }

    public final void putAgent(Agent agent) {
        final String key = "user-" + agent.id;
        final Agent prevAgent = agents.get(key);
        final Integer prevAgentState = agentStates.get(key);
        // A new key starts as joined (1); an existing state, including left, is kept.
        int agentState = prevAgentState == null ? 1 : prevAgentState;

        // Re-putting an agent that is already joined keeps its old joinTime, so its place in
        // getAgents holds; a first put, or one while left, stamps the current time.
        agent.joinTime = (prevAgent != null && 1 == agentState) ? prevAgent.joinTime : System.currentTimeMillis();
        agents.put(key, agent);
        agentStates.put(key, agentState);
    }

    /**
     * The key must use the same "user-" + id form as putAgent, or no lookup will ever read this
     * state.
     */
    public final void markJoined(String key) {
        agentStates.put(key, 1);
    }

    public final void markLeft(String key) {
        agentStates.put(key, 2);
    }

}
