/*
 * Converts markdown to styled text in two stages: toHtml walks the text line by line and turns
 * headings, list items and paragraph lines into HTML blocks, passing each block's text through
 * inline for the span-level syntax, and Html.fromHtml then parses that HTML, asking getImage for
 * every img tag. Images resolve only after init has stored a context, so init must run before any
 * text with pictures is parsed. Text without markdown still passes through both stages, so it is
 * wrapped in a paragraph and then trimmed.
 */
package net.melvirix.android.jade.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.TextView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melvirix.android.jade.provider.ResourceLoader;

/**
 * Turns the markdown of the experience texts into styled text: headings, paragraphs and line
 * breaks, bullet and numbered lists, bold, italic, inline code, links and images (shown when the
 * image file is already downloaded). HTML in the text is kept as it is.
 */
public class MarkdownUtils {

    /**
     * One to six hashes, whitespace, then the title; trailing hashes and spaces are dropped, so
     * "## Title ##" gives level 2 and "Title". Seven hashes match nothing and become paragraph
     * text.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*#*$");
    /**
     * The marker must be followed by whitespace, so "**bold** text" is not taken for a bullet.
     */
    private static final Pattern BULLET = Pattern.compile("^[-*+]\\s+(.*)$");
    /**
     * Digits, then "." or ")", then whitespace: "3) Go" gives number "3" and text "Go".
     */
    private static final Pattern NUMBERED = Pattern.compile("^(\\d+)[.)]\\s+(.*)$");

    /**
     * Null until init runs; while it is null every image is dropped.
     */
    private static Context sContext;

    public static void init(Context context) {
        // The application context is kept so that no activity is held by this static field.
        sContext = context.getApplicationContext();
    }

    public static void applyMarkdown(TextView textView, String markdown) {
        textView.setText(parseMarkdownToSpan(markdown));
    }

    /**
     * A null text gives an empty one.
     */
    public static Spanned parseMarkdownToSpan(String markdown) {
        String html = toHtml(markdown == null ? "" : markdown);
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Both branches use the same image getter and no tag handler; FROM_HTML_MODE_LEGACY
            // exists only from Android N.
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, MarkdownUtils::getImage, null);
        } else {
            spanned = Html.fromHtml(html, MarkdownUtils::getImage, null);
        }
        // Paragraphs end in blank lines, which would pad the view.
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) end--;
        // The subsequence of a SpannableStringBuilder is itself a SpannableStringBuilder, so the
        // cast holds and the spans inside the range are kept.
        return (Spanned) text.subSequence(0, end);
    }

    /**
     * Keeps two flags for the open block; at most one is open at a time, as an item closes a
     * paragraph and a non-item line closes a list. An empty text gives an empty string.
     */
    static String toHtml(String markdown) {
        StringBuilder html = new StringBuilder();
        boolean paragraph = false;
        boolean list = false;
        for (String line : markdown.split("\r?\n")) {
            String trimmed = line.trim();
            Matcher heading = HEADING.matcher(trimmed);
            Matcher bullet = BULLET.matcher(trimmed);
            Matcher numbered = NUMBERED.matcher(trimmed);
            boolean item = bullet.matches() || numbered.matches();
            // A blank line, a heading or an item ends a paragraph; plain lines in a row stay in
            // one.
            if (paragraph && (trimmed.isEmpty() || heading.matches() || item)) {
                html.append("</p>");
                paragraph = false;
            }
            // Any non-item line ends the list, blank lines too: "- a", "", "- b" gives two
            // separate lists.
            if (list && !item) {
                html.append("</ul>");
                list = false;
            }
            if (trimmed.isEmpty()) continue;

            if (heading.matches()) {
                int level = heading.group(1).length();
                html.append("<h").append(level).append('>').append(inline(heading.group(2)))
                        .append("</h").append(level).append('>');
            } else if (item) {
                // Numbered items also go into an unordered list.
                if (!list) html.append("<ul>");
                list = true;
                // Numbered items keep their number, as the bullets carry none.
                html.append("<li>").append(bullet.matches() ? inline(bullet.group(1))
                        : numbered.group(1) + ". " + inline(numbered.group(2))).append("</li>");
            } else {
                // Consecutive lines "Hello" and "world" give "<p>Hello<br>world</p>".
                html.append(paragraph ? "<br>" : "<p>").append(inline(trimmed));
                paragraph = true;
            }
        }
        if (paragraph) html.append("</p>");
        if (list) html.append("</ul>");
        return html.toString();
    }

    /**
     * The order matters: images before links, or "![a](b)" would become "!" plus a link; bold
     * before italic, or "**x**" would be read as italics. The word-character lookbehinds keep
     * names such as a_b_c from turning italic.
     */
    private static String inline(String text) {
        return text
                .replaceAll("`([^`]+)`", "<tt>$1</tt>")
                .replaceAll("!\\[([^\\]]*)\\]\\(([^)\\s]+)\\)", "<img src=\"$2\" alt=\"$1\">")
                .replaceAll("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)", "<a href=\"$2\">$1</a>")
                .replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>")
                .replaceAll("__(.+?)__", "<b>$1</b>")
                .replaceAll("(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*", "<i>$1</i>")
                .replaceAll("(?<![\\w_])_(?!\\s)(.+?)(?<!\\s)_(?!\\w)", "<i>$1</i>");
    }

    /**
     * Images come from the downloaded resources; one not downloaded yet is left out.
     */
    private static Drawable getImage(String source) {
        if (sContext == null) return null;
        File file = ResourceLoader.getResourceFile(sContext, source);
        if (file == null || !file.exists()) return null;
        Drawable drawable = Drawable.createFromPath(file.getPath());
        // Html needs bounds on the drawable; the intrinsic size draws the picture at its own size.
        if (drawable != null) drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }
}
