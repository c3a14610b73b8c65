/*
 * Reports a chosen emoji string, or a request to delete one.
 */
package com.garvabex.widget.im.listener;

public interface OnEmojiClickListener {

    void onSelectEmoji(String emoji);

    void onDeleteEmoji();

}
