/*
 * Buffers (method, message) pairs until setTargetObject names a receiver, then flushes them first
 * in, first out, ahead of anything sent later. Both methods lock the same instance, so a send
 * can't land between the flush and the new target.
 */
package com.privator.primate;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Delivers messages to the Unity game layer. Messages sent before a target object is named wait
 * here and go out in order once one is.
 */
public class UnityMessageQueue {
	private String mTargetObject;
	/**
	 * Each entry holds the method at index 0 and the message at index 1.
	 */
	private final Queue<String[]> mPending = new LinkedList<String[]>();

	/**
	 * Names the Unity object that receives the messages and sends those that were waiting for one.
	 * @param targetObject The name of the Unity object
	 */
	public synchronized void setTargetObject(String targetObject) {
		mTargetObject = targetObject;
		while (!mPending.isEmpty()) {
			String[] message = mPending.remove();
			UnityPlayer.UnitySendMessage(mTargetObject, message[0], message[1]);
		}
	}

	/**
	 * Sends a message to the target object, or keeps it until a target object is named.
	 * @param method The method to call on the target object
	 * @param message The message to pass to it
	 */
	public synchronized void sendMessage(String method, String message) {
		// A null target, including one set back to null later, sends messages into the queue
		// again.
		if (mTargetObject == null) {
			mPending.add(new String[] { method, message });
		} else {
			UnityPlayer.UnitySendMessage(mTargetObject, method, message);
		}
	}
}
