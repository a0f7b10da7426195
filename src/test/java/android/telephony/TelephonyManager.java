package android.telephony;

/** Test fixture: throws as the real call does without the phone-state permission. */
public class TelephonyManager {

    public int getNetworkType() {
        throw new SecurityException("READ_PHONE_STATE not granted");
    }
}
