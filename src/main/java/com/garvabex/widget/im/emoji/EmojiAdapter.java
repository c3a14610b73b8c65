/*
 * Adapts a list of emoji beans to a list-style widget, showing each one as a centered white
 * TextView built in code at text size 12. Views are recycled through a holder stored as the view's
 * tag, so on reuse only the text is changed.
 */
package com.garvabex.widget.im.emoji;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class EmojiAdapter extends BaseAdapter {

    private List<EmojiBean> data;

    public EmojiAdapter(List<EmojiBean> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty widget instead of failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmojiBean bean = (EmojiBean) getItem(position);
        EmojiHolder holder;
        // A view is built only when the widget has none to recycle; the holder tagged here is what
        // the else branch reads back.
        if (convertView == null) {
            TextView emoji = new TextView(parent.getContext());
            emoji.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            emoji.setTextSize(12);
            emoji.setTextColor(Color.parseColor("#ffffff"));
            emoji.setGravity(Gravity.CENTER);

            convertView = emoji;

            holder = new EmojiHolder(emoji);
            convertView.setTag(holder);
        } else {
            holder = (EmojiHolder) convertView.getTag();
        }

        holder.emoji.setText(bean.getEmoji());

        return convertView;
    }

    private class EmojiHolder {

        private TextView emoji;

        private EmojiHolder(TextView emoji) {
            this.emoji = emoji;
        }

    }
}
