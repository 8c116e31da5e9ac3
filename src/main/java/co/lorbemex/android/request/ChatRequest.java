/*
 * Body that wraps one status string under a "chat" key. Its fields are package-private, so outside
 * callers set them only through the constructor.
 */
package co.lorbemex.android.request;

import co.lorbemex.android.libs.json.JsonField;

public final class ChatRequest {
  public static final class ChatInfo {
    @JsonField(name = "status")
    String status;

    public ChatInfo() {}
    public ChatInfo(String status) {
      this.status = status;
    }
  }

  @JsonField(name = "chat")
  ChatInfo chat;

  public ChatRequest() {}
  public ChatRequest(String status) {
    chat = new ChatInfo(status);
  }
}
