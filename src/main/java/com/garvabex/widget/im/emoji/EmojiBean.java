package com.garvabex.widget.im.emoji;

/**
 * One entry of the emoji assets ({"emoji":"..."}).
 */
public class EmojiBean {
    private String emoji;

    public String getEmoji() {
        return emoji;
    }
}
