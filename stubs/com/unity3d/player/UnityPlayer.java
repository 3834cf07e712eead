/*
 * Stand-in for Unity's UnityPlayer: the game's activity and the message channel to Unity
 * objects. Each message is printed to System.out as "UnitySendMessage <obj>.<method> <message>"
 * and that line is kept in sent, so a host can read the SDK's replies.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** The Unity game's activity; the host sets it. */
    public static Activity currentActivity;

    /** Every line printed, in order: "UnitySendMessage <obj>.<method> <message>". */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String obj, String method, String message) {
        String line = "UnitySendMessage " + obj + "." + method + " " + message;
        System.out.println(line);
        sent.add(line);
    }
}
