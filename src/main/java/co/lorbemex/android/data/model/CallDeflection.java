/*
 * Deflection channel switches (scheduled call, e-mail, voicemail, phone) read from JSON and passed
 * between Android components as a Parcelable. The four flags and the phone number travel as four
 * bytes and then a string. The getters report phone as enabled only when a number is present.
 */
package co.lorbemex.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import co.lorbemex.android.libs.json.JsonField;

public class CallDeflection implements Parcelable {

    public static final Creator<CallDeflection> CREATOR = new Creator<CallDeflection>() {
        @Override
        public CallDeflection createFromParcel(Parcel in) {
            return new CallDeflection(in);
        }

        @Override
        public CallDeflection[] newArray(int size) {
            return new CallDeflection[size];
        }
    };

    @JsonField(name = "scheduled_call")
    private boolean scheduledCallEnabled;

    @JsonField(name = "email")
    private boolean emailEnabled;

    @JsonField(name = "voicemail")
    private boolean voicemailEnabled;

    @JsonField(name = "phone")
    private boolean phoneEnabled;

    @JsonField(name = "phone_number")
    private String phoneNumber;

    public CallDeflection() {
    }

    private CallDeflection(Parcel in) {
        // Reads in exactly the order writeToParcel writes; swapping any two lines would move flags
        // between channels.
        scheduledCallEnabled = in.readByte() != 0;
        emailEnabled = in.readByte() != 0;
        voicemailEnabled = in.readByte() != 0;
        phoneEnabled = in.readByte() != 0;
        phoneNumber = in.readString();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean hasEnabledChannel() {
        // Goes through the getters, so phoneEnabled set to true with an empty phone number and the
        // other flags false returns false.
        return isEmailEnabled() || isScheduledCallEnabled() ||
                isVoicemailEnabled() || isPhoneEnabled();
    }

    public boolean isEmailEnabled() {
        return emailEnabled;
    }

    public boolean isPhoneEnabled() {
        // TextUtils.isEmpty treats both null and "" as empty, so the flag alone is not enough.
        return phoneEnabled && !TextUtils.isEmpty(phoneNumber);
    }

    public boolean isScheduledCallEnabled() {
        return scheduledCallEnabled;
    }

    public boolean isVoicemailEnabled() {
        return voicemailEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each boolean is stored as one byte, 1 for true and 0 for false, which the constructor
        // reads back with readByte.
        out.writeByte((byte) (scheduledCallEnabled ? 1 : 0));
        out.writeByte((byte) (emailEnabled ? 1 : 0));
        out.writeByte((byte) (voicemailEnabled ? 1 : 0));
        out.writeByte((byte) (phoneEnabled ? 1 : 0));
        out.writeString(phoneNumber);
    }
}
