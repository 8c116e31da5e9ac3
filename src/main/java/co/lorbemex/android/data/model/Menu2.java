/*
 * Menu entry from JSON; Session reads its package-private id and name.
 */
package co.lorbemex.android.data.model;

import co.lorbemex.android.libs.json.JsonField;

public final class Menu2 {
    @JsonField(name = "id")
    Integer id;
    @JsonField(name = "name")
    String name;
}
