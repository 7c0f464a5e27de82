/*
 * Turns negative integer error codes into short English messages. The code-to-text map is static
 * and empty until the first getMessage call, which fills it through initMessages; every later call
 * reuses it. Codes with no entry, such as -10 or -13, get a fallback text that includes the code,
 * so callers always receive a non-null string.
 */
package com.lannotix.wificam.core.jni.common;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessages {
    private static Map<Integer, String> errorMessages;

    public static String getMessage(int id) {
        // The table is built lazily, on the first lookup instead of at class load.
        if (errorMessages == null) {
            initMessages();
        }
        // If the map is still absent, a fixed text is returned instead of throwing.
        if (errorMessages == null) {
            return "unknown exception description, innerMsgMapping is null";
        }
        // The int is boxed to match the map's Integer keys. An id with no entry gives null, which
        // the next check turns into the fallback, e.g. 5 returns "unknown exception information,
        // id: 5".
        String msg = errorMessages.get(Integer.valueOf(id));
        if (msg == null) {
            return "unknown exception information, id: " + id;
        }
        return msg;
    }

    /**
     * This suppresses the Android lint hint to use SparseArray for Integer keys, so the map stays
     * a plain HashMap.
     */
    @SuppressLint({"UseSparseArrays"})
    private static void initMessages() {
        // A new map is assigned on each call and replaces any earlier one. The entries that follow
        // are not in numeric order (-66 and -67 sit among the -1x codes), which does not matter
        // because lookup is by key.
        errorMessages = new HashMap<>();
        errorMessages.put(Integer.valueOf(-1), "device busy");
        errorMessages.put(Integer.valueOf(-2), "device error");
        errorMessages.put(Integer.valueOf(-3), "not supported");
        errorMessages.put(Integer.valueOf(-4), "not implemented");
        errorMessages.put(Integer.valueOf(-5), "please try again");
        errorMessages.put(Integer.valueOf(-6), "buffer is too small");
        errorMessages.put(Integer.valueOf(-7), "out of memory");
        errorMessages.put(Integer.valueOf(-8), "file not found");
        errorMessages.put(Integer.valueOf(-9), "directory not found");
        errorMessages.put(Integer.valueOf(-11), "invalid session");
        errorMessages.put(Integer.valueOf(-12), "invalid argument");
        errorMessages.put(Integer.valueOf(-66), "not an valid video size format");
        errorMessages.put(Integer.valueOf(-67), "not an valid image size format");
        errorMessages.put(Integer.valueOf(-14), "time out");
        errorMessages.put(Integer.valueOf(-15), "socket error");
        errorMessages.put(Integer.valueOf(-19), "wifi connection disconnected");
        errorMessages.put(Integer.valueOf(-16), "permission denied");
        errorMessages.put(Integer.valueOf(-17), "unknown error");
        errorMessages.put(Integer.valueOf(-18), "stream not running");
        errorMessages.put(Integer.valueOf(-20), "stream not support");
        errorMessages.put(Integer.valueOf(-85), "video stream closed");
        errorMessages.put(Integer.valueOf(-86), "audio stream closed");
        errorMessages.put(Integer.valueOf(-41), "not supported camera mode");
        errorMessages.put(Integer.valueOf(-42), "set camera mode illegal");
        errorMessages.put(Integer.valueOf(-43), "camera mode busy, please wait");
        errorMessages.put(Integer.valueOf(-44), "invalid ptp client");
        errorMessages.put(Integer.valueOf(-45), "change camera mode failed");
        errorMessages.put(Integer.valueOf(-64), "capture error");
        errorMessages.put(Integer.valueOf(-65), "not an valid storage format");
        errorMessages.put(Integer.valueOf(-68), "no sd card exists");
        errorMessages.put(Integer.valueOf(-46), "not supported white balance");
        errorMessages.put(Integer.valueOf(-47), "get white balance failed");
        errorMessages.put(Integer.valueOf(-48), "set white balance failed");
        errorMessages.put(Integer.valueOf(-49), "not supported capture delay");
        errorMessages.put(Integer.valueOf(-50), "get capture delay failed");
        errorMessages.put(Integer.valueOf(-51), "set capture delay failed");
        errorMessages.put(Integer.valueOf(-52), "not supported image size");
        errorMessages.put(Integer.valueOf(-53), "get image size failed");
        errorMessages.put(Integer.valueOf(-54), "set image size failed");
        errorMessages.put(Integer.valueOf(-55), "not supported video size");
        errorMessages.put(Integer.valueOf(-56), "get video size failed");
        errorMessages.put(Integer.valueOf(-57), "set video size failed");
        errorMessages.put(Integer.valueOf(-58), "not supported light frequency");
        errorMessages.put(Integer.valueOf(-59), "get light frequency failed");
        errorMessages.put(Integer.valueOf(-60), "set light frequency failed");
        errorMessages.put(Integer.valueOf(-61), "not supported burst number");
        errorMessages.put(Integer.valueOf(-62), "get burst numer failed");
        errorMessages.put(Integer.valueOf(-63), "set burst numer failed");
        errorMessages.put(Integer.valueOf(-40), "not supported battery level");
        // -69 and -70 share the same text, so the message alone cannot tell these two codes apart.
        errorMessages.put(Integer.valueOf(-69), "do not supported this operation");
        errorMessages.put(Integer.valueOf(-70), "do not supported this operation");
        errorMessages.put(Integer.valueOf(-71), "ICH_MTP_GET_OBJECTS_ERROR(!!!!!)");
        // -72 and -73 are a pair: one reports a second listener registered on the same session,
        // the other a listener used before it was registered.
        errorMessages.put(Integer.valueOf(-72), "event listener exists, you could only register one event listener for one session");
        errorMessages.put(Integer.valueOf(-73), "event listener not exists, do you forget to register event listener?");
        errorMessages.put(Integer.valueOf(-78), "seek playback stream failed");
        errorMessages.put(Integer.valueOf(-79), "pause playback stream failed");
        errorMessages.put(Integer.valueOf(-80), "pause playack stream failed");
        errorMessages.put(Integer.valueOf(-90), "the password not correct, verify failed.");
        errorMessages.put(Integer.valueOf(-91), "sdk's ptp module failed, please check network or camera.");
        errorMessages.put(Integer.valueOf(-92), "tutk module init failed.");
    }
}
