// Stand-in for HintCaseAssets (com.joanfuentes:HintCaseAssets): a hint content of one text, in white
// unless the content style sets another text appearance.
package com.joanfuentes.hintcaseassets.hintcontentholders;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

import com.joanfuentes.hintcase.ContentHolder;

/**
 * Builds only one padded TextView from a text id and a style id, while HintCaseAssets'
 * SimpleHintContentHolder also takes a title, a title style and an image.
 */
public class SimpleHintContentHolder extends ContentHolder {

    private final int contentStyle;
    private final int contentText;

    private SimpleHintContentHolder(int contentStyle, int contentText) {
        this.contentStyle = contentStyle;
        this.contentText = contentText;
    }

    @Override
    public View getView(Context context, ViewGroup parent) {
        TextView text = new TextView(context);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextColor(Color.WHITE);
        if (contentStyle != 0) text.setTextAppearance(contentStyle);
        if (contentText != 0) text.setText(contentText);
        return text;
    }

    public static class Builder {
        private int contentStyle;
        private int contentText;

        public Builder(Context context) {
        }

        public Builder setContentStyle(@StyleRes int style) {
            contentStyle = style;
            return this;
        }

        public Builder setContentText(@StringRes int text) {
            contentText = text;
            return this;
        }

        public SimpleHintContentHolder build() {
            return new SimpleHintContentHolder(contentStyle, contentText);
        }
    }
}
