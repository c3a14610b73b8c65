package com.garvabex.unityide.unitycall;

/**
 * Unity's answer channel (an AndroidJavaProxy on the C# side): success and the result, or
 * (false, null).
 */
public interface CallbackObject {

    void CallFuncObject(boolean success, Object result);
}
