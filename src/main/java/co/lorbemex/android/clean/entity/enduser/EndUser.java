/*
 * End user identity read from JSON: name, email, a numeric id and an identifier string.
 */
package co.lorbemex.android.clean.entity.enduser;

import co.lorbemex.android.libs.json.JsonField;

public class EndUser {

    @JsonField(name = "name")
    public String name;

    @JsonField(name = "email")
    public String email;

    @JsonField(name = "id")
    private int id;

    @JsonField(name = "identifier")
    public String identifier;

    public EndUser() {
    }

    /**
     * A null identifier or email becomes an empty string, but a null name is stored as null.
     */
    public EndUser(int id, String identifier, String name, String email) {
        this.id = id;
        this.identifier = identifier == null ? "" : identifier;
        this.name = name;
        this.email = email == null ? "" : email;
    }

    public EndUser(String identifier, String name, String email) {
        // Delegates with an id of 0.
        this(0, identifier, name, email);
    }

}
