/*
 * Stand-in for the Unity engine's UnityPlayer, which only a Unity game build provides.
 * UnitySendMessage prints each message and keeps it, so a run can read what the game would get.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

	/** Each message sent, as "object.method message". */
	public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * This stub only prints the message and keeps it, whereas Unity delivers it to the named
	 * method of the named scene object.
	 */
	public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + " " + message;
		System.out.println("UnitySendMessage " + line);
		sentMessages.add(line);
	}
}
