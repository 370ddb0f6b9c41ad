package com.leaf.appsdk;

/** Names the code reads for R.raw resources. */
public final class SoundResIds {
    public static final int door_opened = R.raw.door_opened;
    public static final int notification = R.raw.notification;
}
