/*
 * Chat creation body holding a verifiable flag and a nested "chat" object with menu id and
 * language, both with readable toString output.
 */
package co.lorbemex.android.request;

import co.lorbemex.android.libs.json.JsonField;

public final class ChatCreateRequest {
  public static final class ChatOptions {
    /**
     * Primitive int, so an unset menu id is 0 rather than null.
     */
    @JsonField(name = "menu_id")
    public int menuId;

    @JsonField(name = "lang")
    public String language;

    @Override public String toString() {
      return "Chat{menuId=" + menuId + ", language='" + language + '\'' + '}';
    }
  }

  @JsonField(name = "verifiable")
  public boolean verifiable;

  @JsonField(name = "chat")
  public ChatOptions chat;

  @Override public String toString() {
    return "ChatCreateRequest{" +
        "chat=" + chat +
        ", verifiable=" + verifiable +
        '}';
  }
}
