/*
 * Body of the issues POST, converted by field name, so the snake_case names are the JSON keys and
 * can't be renamed without changing what the server receives.
 */
package com.jalvibex.library.serverapi.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** Asks the server to create an issue for a report bundle. */
public class CreateIssueRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    public String access_token;
    public String app_token;
    public String title;
    public String description;
    public String type;
    public String email;
    public Map<String, String> device;
    public String bundle_md5;
    public long bundle_size;
    public String created_on;
    public String environment;
    public boolean has_jalvibex_error;
    public List<String> labels;
    public List<String> signatures;
}
