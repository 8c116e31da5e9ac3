/*
 * Checks that the two actions on the ongoing call's notification toggle the microphone mute and
 * the speakerphone through their PendingIntents alone, without any call screen.
 * SupportScreens.inCall sets up a live call, and the @After hook hangs it up so that no call
 * carries over into the next test.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The ongoing call's notification: its mute and speaker buttons work the call without opening it. */
@RunWith(RobolectricTestRunner.class)
public class SupportCallNotificationTest {

    @After
    public void hangUp() {
        SupportScreens.hangUp();
    }

    @Test
    public void theNotificationsMuteAndSpeakerButtonsSwitchTheCallsAudio() throws Exception {
        SupportScreens.inCall();
        Notification notification = null;
        for (Notification shown : Shadows.shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // The call's notification is the one with exactly two actions; if several match, the
            // last one wins, and if none match the variable stays null and the next line throws.
            if (shown.actions != null && shown.actions.length == 2) notification = shown;
        }
        assertEquals("Mute", notification.actions[0].title.toString());
        assertEquals("Speaker", notification.actions[1].title.toString());
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isMicrophoneMute());

        // Sending the PendingIntent directly acts like a tap on the notification button; idling
        // lets the broadcast reach the call.
        notification.actions[0].actionIntent.send();
        SupportScreens.idle(3);
        assertTrue(audio.isMicrophoneMute());
        notification.actions[1].actionIntent.send();
        SupportScreens.idle(3);
        assertTrue(audio.isSpeakerphoneOn());
        // A second mute tap unmutes the microphone and leaves the speaker on, which shows that
        // each action toggles only its own setting.
        notification.actions[0].actionIntent.send();
        SupportScreens.idle(3);
        assertFalse(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());
    }
}
