/*
 * Copies rich text and replaces each span of a chosen type with a span produced by a converter,
 * keeping the original span's start, end and flags.
 */
package com.priverix.sportlinked.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class RichTextUtils {

    public static <A extends CharacterStyle, B extends CharacterStyle> Spannable replaceAll(Spanned richText, String originalText, Class<A> type, SpanConverter<A, B> converter) {
        SpannableString renderedText = new SpannableString(richText);
        // getSpans returns an array taken before the loop, so spans set inside the loop are not
        // visited again, even when the converter returns the same type.
        for (CharacterStyle span : renderedText.getSpans(0, renderedText.length(), type)) {
            int start = renderedText.getSpanStart(span);
            int end = renderedText.getSpanEnd(span);
            int flags = renderedText.getSpanFlags(span);
            renderedText.removeSpan(span);
            // The cast holds because getSpans filtered by type. The converter receives the source
            // text, not the copy being edited.
            renderedText.setSpan(converter.convert((A) span, richText, originalText),
                    start, end, flags);
        }
        return renderedText;
    }

    public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle> {
        B convert(A span, Spanned richText, String originalText);
    }
}
