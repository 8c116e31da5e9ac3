package com.jalvibex.library.data;

import java.io.Serializable;
import java.util.HashMap;

/** A report to send: what it is about, who sent it and from which device. */
public class SendBundleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String SessionId;
    public final String Title;
    public final String Text;
    public final HashMap<String, String> DeviceInfo;
    public IssueType Type = IssueType.Bug;
    public CrashInfo CrashInfo;
    public String Email;

    public SendBundleInfo(String sessionId, String title, String text, HashMap<String, String> deviceInfo) {
        SessionId = sessionId;
        Title = title;
        Text = text;
        DeviceInfo = deviceInfo;
    }
}
