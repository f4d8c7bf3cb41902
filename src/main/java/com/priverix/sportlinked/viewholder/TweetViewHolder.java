/*
 * Binds a tweet into the news-card layout: the author name, the avatar, the first attached image,
 * the posting time, and a body whose URLs, hashtags and mentions become links. fillWith first
 * removes media URLs from the text. It then records where surrogate pairs sit, so adjustOffset can
 * map the tweet's entity indices onto positions in the shortened text before each span is set.
 * RichTextUtils then passes the spans through TweetSpanConverter, which turns each link into a
 * TweetClickableSpan that logs an analytics event before opening its URL.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.dashboard.HomeContentAsync;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.model.TweetContainer;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.RichTextUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.twitter.sdk.android.core.models.HashtagEntity;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.MentionEntity;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.UrlEntity;

import java.util.ArrayList;
import java.util.List;

public class TweetViewHolder extends BaseHomeItemViewHolder {

    public TweetViewHolder(ViewGroup viewGroup) {
        super(viewGroup, R.layout.home_item_news);
    }

    @Override
    public void fillWith(Fragment fragment, HomeItem item, boolean marked) {
        TweetContainer tweetContainer = (TweetContainer) item;
        final Tweet tweet = tweetContainer.getTweet();

        ((TextView) itemView.findViewById(R.id.title)).setText(tweet.user.name);
        String body = tweet.text;

        // Hidden first and shown again only when the tweet has media, so a rebound holder never
        // keeps the image of an earlier tweet.
        itemView.findViewById(R.id.media).setVisibility(View.GONE);

        final List<MediaEntity> media = tweet.entities.media;
        if (media != null && media.size() != 0) {
            itemView.findViewById(R.id.media).setVisibility(View.VISIBLE);
            HomeContentAsync.setTwitterImage(fragment.getActivity(), media.get(0), this.itemView.findViewById(R.id.media));
            for (MediaEntity mediaItem : media) {
                String url = mediaItem.mediaUrl;
                if (body.contains(url)) {
                    body = body.replace(url, "");
                } else {
                    // If the full URL is not in the body, the text may end with a cut-off copy
                    // followed by an ellipsis. The URL is shortened one character at a time until
                    // the body ends with that prefix plus "…". For example, "abcdef" against a
                    // body ending "abc…" matches after three trims. If no prefix matches, the loop
                    // stops at an empty string and nothing is removed.
                    while (url.length() > 0) {
                        if (body.endsWith(url + "\u2026")) {
                            body = body.replace(url + "\u2026", "");
                            break;
                        }
                        url = url.substring(0, url.length() - 1);
                    }
                }
            }
        }

        HomeContentAsync.setTwitterImage(fragment.getActivity(), tweet, this.itemView.findViewById(R.id.image));

        ((TextView) itemView.findViewById(R.id.text)).setLinkTextColor(fragment.getResources().getColor(R.color.primary));
        // Clears any listener left by an earlier binding, so tapping the card does nothing and
        // only the links react.
        itemView.setOnClickListener(null);

        SpannableString spannableString = new SpannableString(body);

        List<Integer> offsets = new ArrayList<Integer>();

        char[] chrs = new char[spannableString.length()];
        spannableString.getChars(0, spannableString.length(), chrs, 0);

        // The scan runs only when the text holds supplementary characters. offsets then gets the
        // char index of each pair's high surrogate, because codePointAt on the low half yields a
        // single char. For "😀 #go", offsets is [0].
        if (Character.codePointCount(chrs, 0, chrs.length) != chrs.length) {
            for (int i = 0; i < chrs.length; i++) {
                int codePointLen = Character.charCount(Character.codePointAt(chrs, i));
                if (codePointLen > 1) {
                    offsets.add(i);
                }
            }
        }

        // If a span still falls outside the text, setSpan throws IndexOutOfBoundsException. That
        // entity is reported with the text and skipped, so the remaining entities are still
        // linked, and any failure of the report itself is swallowed.
        for (UrlEntity url : tweet.entities.urls) {
            try {
                spannableString.setSpan(new URLSpan(url.expandedUrl), adjustOffset(url.getStart(), offsets, media),
                        adjustOffset(url.getEnd(), offsets, media), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IndexOutOfBoundsException e) {
                try {
                    Report.warn(fragment.getActivity(), e, spannableString.toString());
                } catch (Exception e2) {
                }
            }
        }
        for (HashtagEntity tag : tweet.entities.hashtags) {
            try {
                spannableString.setSpan(new URLSpan("https://twitter.com/hashtag/" + tag.text),
                        adjustOffset(tag.getStart(), offsets, media), adjustOffset(tag.getEnd(), offsets, media),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IndexOutOfBoundsException e) {
                try {
                    Report.warn(fragment.getActivity(), e, spannableString.toString());
                } catch (Exception e2) {
                }
            }
        }
        for (MentionEntity user : tweet.entities.userMentions) {
            try {

                spannableString.setSpan(new URLSpan("https://twitter.com/" + user.screenName), adjustOffset(user.getStart(), offsets, media),
                        adjustOffset(user.getEnd(), offsets, media), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IndexOutOfBoundsException e) {
                try {
                    Report.warn(fragment.getActivity(), e, spannableString.toString());
                } catch (Exception e2) {
                }
            }
        }
        ((TextView) itemView.findViewById(R.id.text)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) itemView.findViewById(R.id.text)).setText(RichTextUtils.replaceAll(spannableString, tweet.user.screenName, URLSpan.class,
                new TweetSpanConverter()));
        ((TextView) itemView.findViewById(R.id.time)).setText(DateUtil.getShortTimeString(tweetContainer.getTimestamp()));

    }


    // Shifts a tweet entity index to a position in the shown text, accounting for surrogate pairs and removed media URLs.
    private static int adjustOffset(int offset, List<Integer> list, List<MediaEntity> mediaList) {
        if (list.size() != 0 || mediaList != null && mediaList.size() != 0) {
            int pos = 0;
            // offsets is ascending, and value - pos turns a pair's char index into its code-point
            // index. pos therefore ends as the number of pairs before offset, each adding one
            // char. In "😀 #go", hashtag start 2 meets value 0, which gives pos 1 and char index 3.
            for (int value : list) {
                if (value - pos < offset) {
                    pos++;
                }
                else {
                    break;
                }
            }
            if (mediaList != null) {
                for (MediaEntity media : mediaList) {
                    // Each media entity that starts before offset pulls it back by the part of its
                    // range lying before offset. For media 10–33, offset 40 moves by -23 to 17,
                    // while offset 20 moves by -10.
                    if (media.getStart() < offset) {
                        pos -= Math.min(offset, media.getEnd()) - media.getStart();
                    }
                }
            }
            return offset + pos;
        }
        return offset;
    }

    /**
     * Given to RichTextUtils.replaceAll, it swaps each URLSpan for a TweetClickableSpan with the
     * same URL, carrying the full text and the third argument.
     */
    static class TweetSpanConverter implements RichTextUtils.SpanConverter {

        @Override
        public CharacterStyle convert(CharacterStyle originalSpan, Spanned fullText, String linkedText) {
            return createSpan((URLSpan) originalSpan, fullText, linkedText);
        }

        public TweetClickableSpan createSpan(URLSpan originalSpan, Spanned fullText, String linkedText) {
            return new TweetClickableSpan(originalSpan.getURL(), fullText, linkedText);
        }
    }

    static class TweetClickableSpan extends URLSpan {

        private Spanned spannedText;
        private String screenName;

        public TweetClickableSpan(String url, Spanned spannedText, String screenName) {
            super(url);
            this.spannedText = spannedText;
            this.screenName = screenName;
        }

        @Override
        public void onClick(View widget) {
            // Sent before super.onClick opens the URL: the category is "@" plus screenName, the
            // action is the whole text, the label is the URL, and the value is the click time in
            // milliseconds.
            EasyTracker.getInstance(widget.getContext()).send(MapBuilder.createEvent("@" + screenName,
                    spannedText.toString(), this.getURL(), System.currentTimeMillis()).build());
            super.onClick(widget);
        }
    }

}
