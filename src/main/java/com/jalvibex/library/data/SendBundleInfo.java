/*
 * Holds everything about one report to send. Session, title, text and device info are fixed at
 * creation; type, crash, contact, labels and video fragments are set later. It fills in a missing
 * no-video reason from its fragments and maps part of its fields into a CreateIssueRequest.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.CreateIssueRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** A report to send: what it is about, who sent it, from which device, and its video fragments. */
public class SendBundleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String SessionId;
    public final String Title;
    public final String Text;
    public final HashMap<String, String> DeviceInfo;
    /**
     * Bug until it is set otherwise.
     */
    public IssueType Type = IssueType.Bug;
    public CrashInfo CrashInfo;
    public String Email;
    public String Environment;
    public ArrayList<String> Labels;
    public String Severity;
    public String ScreenshotAttrs;
    public HashMap<String, String> UserAttributes;
    public NoVideoReason NoVideoReason;
    /**
     * Each report gets its own fragment map, and with it a new bundle id.
     */
    public PersistentCompositeVideoInfo VideoInfo = new PersistentCompositeVideoInfo();

    public SendBundleInfo(String sessionId, String title, String text, HashMap<String, String> deviceInfo) {
        SessionId = sessionId;
        Title = title;
        Text = text;
        DeviceInfo = deviceInfo;
    }

    /** A report none of whose fragments has video was made on a device that can't record it. */
    public void updateNoVideoReason() {
        if (NoVideoReason != null) {
            return;
        }
        for (Map.Entry<String, VideoInfoItem> entry : VideoInfo.getEntries()) {
            if (entry.getValue().HasVideo) {
                return;
            }
        }
        // Fully qualified because the field NoVideoReason hides the enum's simple name here.
        NoVideoReason = com.jalvibex.library.data.NoVideoReason.UnsupportedDevice;
    }

    /**
     * Only title, text, type name, email, device info and labels go in the request; severity,
     * attributes and crash info stay out.
     */
    public CreateIssueRequest toCreateIssueRequest() {
        CreateIssueRequest request = new CreateIssueRequest();
        request.title = Title;
        request.description = Text;
        request.type = Type.toString();
        request.email = Email;
        request.device = DeviceInfo;
        request.labels = Labels;
        return request;
    }
}
