/*
 * One entry of a bundle's files. type is a String, so a Type constant has to be turned into text
 * before it is stored there.
 */
package com.jalvibex.library.serverapi.data;

/** One file of a bundle, as its manifest lists it. */
public class Stream {

    public enum Type {
        Video,
        Screenshot,
        CustomAttachment,
        Touch,
        Traces,
        Events,
        Log,
        InternalLog,
        Network,
        ViewTree,
        Crash
    }

    public String name;
    public String type;
    public String filename;
    public String attrs;
    public VideoAttrs video_attrs;
    public LogAttrs log_attrs;
}
