/*
 * Drives the emoji panel inside an existing content view. The constructor finds the grid and the
 * two tab views, wires their clicks and the delete button, then opens the people tab. showTab
 * marks the chosen tab as selected and swaps in a new EmojiAdapter over that tab's list. Picks and
 * deletes go to the OnEmojiClickListener, and they are dropped while no listener is set.
 */
package com.garvabex.widget.im;

import android.view.View;
import android.widget.GridView;

import com.garvabex.widget.R;
import com.garvabex.widget.im.emoji.EmojiAdapter;
import com.garvabex.widget.im.emoji.EmojiBean;
import com.garvabex.widget.im.emoji.EmojiDataManage;
import com.garvabex.widget.im.listener.OnEmojiClickListener;

/**
 * The emoji panel: one grid per tab (people, nature) and a delete key.
 */
class IMChatEmojiView {

    private final EmojiDataManage dataManage;
    private final GridView gridView;
    private final View tabPeople;
    private final View tabNature;
    private OnEmojiClickListener listener;

    IMChatEmojiView(View contentView) {
        // The manager is built once here and supplies both tab lists for every later tab switch.
        dataManage = new EmojiDataManage(contentView.getContext());
        gridView = contentView.findViewById(R.id.gv_emoji);
        tabPeople = contentView.findViewById(R.id.tv_emoji_tab_people);
        tabNature = contentView.findViewById(R.id.tv_emoji_tab_nature);
        tabPeople.setOnClickListener(v -> showTab(EmojiDataManage.EMOJI_PEOPLE));
        tabNature.setOnClickListener(v -> showTab(EmojiDataManage.EMOJI_NATURE));
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // The item comes from the grid's current adapter, so a pick always refers to the tab
            // that is showing.
            EmojiBean bean = (EmojiBean) parent.getItemAtPosition(position);
            // A null item is ignored along with a missing listener.
            if (listener != null && bean != null) {
                listener.onSelectEmoji(bean.getEmoji());
            }
        });
        contentView.findViewById(R.id.btn_emoji_delete).setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleteEmoji();
            }
        });
        // Opening the people tab here means the grid has content and one tab is selected before
        // the user touches anything.
        showTab(EmojiDataManage.EMOJI_PEOPLE);
    }

    void setOnEmojiClickListener(OnEmojiClickListener listener) {
        this.listener = listener;
    }

    private void showTab(byte tab) {
        // Exactly one tab is marked selected for either known tab value.
        tabPeople.setSelected(tab == EmojiDataManage.EMOJI_PEOPLE);
        tabNature.setSelected(tab == EmojiDataManage.EMOJI_NATURE);
        // Any tab other than nature falls back to the default list; a new adapter is made on every
        // switch rather than reusing the old one.
        gridView.setAdapter(new EmojiAdapter(tab == EmojiDataManage.EMOJI_NATURE
                ? dataManage.getNatureList() : dataManage.getDefaultList()));
    }
}
