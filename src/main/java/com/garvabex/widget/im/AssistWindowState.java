/*
 * Declares three named states; no fields or methods are attached to them.
 */
package com.garvabex.widget.im;

public enum AssistWindowState {
    NO_MESSAGE,
    NEW_MESSAGE,
    STRONG_MESSAGE,

}
