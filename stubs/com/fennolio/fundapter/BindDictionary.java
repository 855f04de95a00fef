// Replacement for FunDapter's BindDictionary: the text fields bound into each row of a list.
package com.fennolio.fundapter;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.fennolio.fundapter.extractors.StringExtractor;

import java.util.ArrayList;
import java.util.List;

public class BindDictionary<T> {
    private final List<StringField<T>> fields = new ArrayList<StringField<T>>();

    public StringField<T> addStringField(int viewId, StringExtractor<T> extractor) {
        StringField<T> field = new StringField<T>(viewId, extractor);
        fields.add(field);
        return field;
    }

    void bind(View row, T item, int position) {
        for (StringField<T> field : fields) {
            View view = row.findViewById(field.viewId);
            if (view instanceof TextView) {
                field.bind((TextView) view, item, position);
            }
        }
    }

    public static class StringField<T> {
        private final int viewId;
        private final StringExtractor<T> extractor;
        private Typeface typeface;
        private Integer visibilityIfNull;

        StringField(int viewId, StringExtractor<T> extractor) {
            this.viewId = viewId;
            this.extractor = extractor;
        }

        public StringField<T> typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public StringField<T> visibilityIfNull(int visibility) {
            this.visibilityIfNull = visibility;
            return this;
        }

        void bind(TextView view, T item, int position) {
            String text = extractor.getStringValue(item, position);
            if (typeface != null) {
                view.setTypeface(typeface);
            }
            if (visibilityIfNull != null) {
                view.setVisibility(text == null ? visibilityIfNull : View.VISIBLE);
            }
            view.setText(text);
        }
    }
}
