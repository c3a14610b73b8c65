package com.garvabex.widget.unity;

/**
 * Callback Unity hands to a component through setNativeViewCallback. Each component type that
 * reports back extends it with its own notifications, as NativeDialogCallback does.
 */
public interface NativeViewCallback {
}
