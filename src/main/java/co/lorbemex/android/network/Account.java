/*
 * Holds account fields read from JSON under their JsonField names: company, subdomain, end user,
 * expiry, and the device id that requests use.
 */
package co.lorbemex.android.network;

import co.lorbemex.android.libs.json.JsonField;

public class Account {
  @JsonField(name = "company_id")
  private Integer companyId;

  @JsonField(name = "company_name")
  private String companyName;

  @JsonField(name = "subdomain")
  String subdomain;

  @JsonField(name = "end_user_id")
  Integer endUserId;

  @JsonField(name = "exp")
  private Integer expireTime;

  @JsonField(name = "device_id")
  Integer deviceId;
}
