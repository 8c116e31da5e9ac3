/*
 * Agent record mapped from JSON, with a display-name rule and value equality over its id, names
 * and avatar URL.
 */
package co.lorbemex.android.data.model;

import co.lorbemex.android.libs.json.JsonField;

public final class Agent {
    @JsonField(name = "id")
    public int id;
    @JsonField(name = "name")
    private String name;
    @JsonField(name = "first_name")
    private String firstName;
    @JsonField(name = "avatar_url")
    public String avatarUrl;
    @JsonField(name = "joined_timestamp")
    public long joinTime;

    public Agent() {
    }

    public Agent(int id, String name, String avatarUrl) {
        this.id = id;
        this.name = name;
        // Both name fields get the same value here, so getDisplayName returns name for agents
        // built this way.
        firstName = name;
        this.avatarUrl = avatarUrl;
    }

    public final String getDisplayName() {
        // Prefers firstName and falls back to name, so a null first_name with name "Support Desk"
        // yields "Support Desk".
        return firstName != null ? firstName : name;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof Agent)) {
            return false;
        }
        Agent other = (Agent) o;

        // Two strings count as equal when both are null or both are equal. joinTime is not
        // compared, so agents that differ only in join time are equal.
        return id == other.id
                && ((name == null && other.name == null)
                || (name != null && name.equals(other.name)))
                && ((firstName == null && other.firstName == null)
                || (firstName != null && firstName.equals(other.firstName)))
                && ((avatarUrl == null && other.avatarUrl == null)
                || (avatarUrl != null && avatarUrl.equals(other.avatarUrl)));
    }
}
