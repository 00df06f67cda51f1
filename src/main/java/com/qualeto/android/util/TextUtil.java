/*
 * Builds the displayed text of comments, like counts and dialog items. setCommentContent clears a
 * SectionClickableTextView and appends the text piece by piece. Each "@name" mention and an
 * optional replied-to name become clickable spans that open a user screen, coloured for the
 * current theme. The other methods set count text, visibility and drawables, or strip a leading
 * reply prefix.
 */
package com.qualeto.android.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.view.SectionClickableTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

    // Matches "@screenName" mentions of 2 to 14 characters
    public static final Pattern AT_SCREEN_NAME_PATTERN = Pattern
            .compile("@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]{2,14})");

    public static final String REPLIED_USER_NAME = "^@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]+)([:：]\\s*)";

    public static void setCommentContent(SectionClickableTextView textView,
                                         String content,
                                         String repliedScreenName) {

        // Cleared first because everything below appends, and a reused view would otherwise keep
        // its old text.
        textView.setText("");

        final Context context = textView.getContext();

        // The context must implement ThemeContext, or this cast throws; the mode picks the
        // highlight colour for every span.
        final boolean isDayMode = ((ThemeContext) context).themeMode().isDayMode();

        // When present, the replied name becomes a clickable span followed by a plain " : "
        // separator, before the comment body.
        if (repliedScreenName != null) {
            textView.append(repliedScreenName, new SectionClickableTextView.SectionClickableSpan(context, isDayMode
                    ? R.color.highlight_at_user
                    : R.color.highlight_at_user_night, Utils.createIntent(context,
                    R.string.uri_user_component,
                    BaseUserActivity.createBundle(repliedScreenName))));
            textView.append(" : ");
        }

        String commentContent = content.trim();

        if (commentContent.length() > 0) {
            Matcher m = AT_SCREEN_NAME_PATTERN.matcher(commentContent);

            int begin = 0;
            // Text between matches is appended plain and each match as a clickable span. For "hi
            // @bob ok" this appends "hi ", a span "@bob" and then " ok". A single-character "@a"
            // is left as plain text, and a longer name is cut at 14 characters, with the rest
            // appended as plain text.
            while (m.find()) {
                String matchedScreenName = m.group(1);
                textView.append(commentContent.substring(begin, m.start()));
                textView.append("@" + matchedScreenName,
                        new SectionClickableTextView.SectionClickableSpan(context,
                                isDayMode ? R.color.highlight_at_user
                                        : R.color.highlight_at_user_night,
                                Utils.createIntent(context,
                                        R.string.uri_user_component,
                                        BaseUserActivity.createBundle(matchedScreenName))));
                begin = m.end();
            }

            // Appends whatever follows the last mention, or the whole trimmed text when nothing
            // matched.
            textView.append(commentContent.substring(begin));
        }
    }

    /**
     * Hides the view when the count is zero or negative; otherwise it shows the number.
     */
    public static void setItemLikeCount(TextView likeCountView,
                                        long likeCount,
                                        Boolean likedByLoginUser,
                                        ThemeMode themeMode) {
        if (likeCount > 0) {
            likeCountView.setVisibility(View.VISIBLE);
            likeCountView.setText(String.valueOf(likeCount));

            // A null flag leaves any existing drawables on the view unchanged.
            if (likedByLoginUser != null) {
                if (themeMode.isDayMode()) {
                    likeCountView.setCompoundDrawablesWithIntrinsicBounds(0,
                            0,
                            likedByLoginUser ? R.drawable.ic_liked : R.drawable.ic_unliked,
                            0);
                } else {

                    likeCountView.setCompoundDrawablesWithIntrinsicBounds(0,
                            0,
                            likedByLoginUser ? R.drawable.ic_liked : R.drawable.ic_unliked,
                            0);
                }
            }
        }
        else {
            likeCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets colour and drawable whatever the count, and does not change visibility; a count of zero
     * or less shows empty text next to the drawable.
     */
    public static void setCommentLikeCount(TextView likeCountView,
                                           long likeCount,
                                           int resId,
                                           int drawableId) {

        likeCountView.setTextColor(likeCountView.getContext().getResources().getColor(resId));
        likeCountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);

        likeCountView.setText(likeCount > 0 ? String.valueOf(likeCount) : "");
    }
    
    public static void setDialogCommentContent(TextView dialogItem, String item) {
    	String textToDisplay = item.replaceFirst(REPLIED_USER_NAME, "");
        dialogItem.setText(textToDisplay);
    }
}
