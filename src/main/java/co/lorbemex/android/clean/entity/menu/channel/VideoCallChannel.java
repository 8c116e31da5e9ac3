/*
 * Adds nothing to Channel. It is a distinct type so that Channels can hold the video_call entry.
 */
package co.lorbemex.android.clean.entity.menu.channel;

public final class VideoCallChannel extends Channel {

}
