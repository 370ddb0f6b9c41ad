package com.leaf.appsdk;

/** Names the code reads for R.raw resources. */
public final class RawResIds {
    public static final int callEndedSound = R.raw.callEndedSound;
    public static final int countdownSound = R.raw.countdownSound;
    public static final int ringtone = R.raw.ringtone;
}
