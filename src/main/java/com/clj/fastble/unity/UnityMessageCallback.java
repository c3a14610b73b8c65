/*
 * Optional extra receiver that gets the Unity method name and its string argument.
 */
package com.clj.fastble.unity;

public interface UnityMessageCallback {

    void sendMessage(String methodName, String parameter);
}
