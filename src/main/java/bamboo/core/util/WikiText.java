/*
 * Wraps wiki-style text whose links are written as [url label] and derives two renderings. Plain
 * text replaces each link with its label. HTML escapes special characters, turns newlines into <br
 * /> and links into anchors. Both come from the text and html refs, whose resolve methods pass
 * source, plus baseUrl for HTML, to the static converters.
 */
package bamboo.core.util;

import bamboo.cache.LazyRef;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WikiText {

    /**
     * Matches control characters other than whitespace, so tabs and newlines survive for the later
     * <br /> conversion.
     */
    public static final String NO_TEXT_REGEX = "[\\p{Cntrl}&&[^\\s]]";

    public static final String URL_REGEX = "(((https?|ftp|mailto):(//)?|/)+[\\w\\d:#@%/;$()~_?+-=\\.&]*)";
    public static final Pattern URL_PATTERN = Pattern.compile(URL_REGEX);

    public static final Pattern WIKI_URL_PATTERN = Pattern.compile("\\[" + URL_REGEX + "\\s*[^\\]]*\\]");

    private final Ref<String> html = new LazyRef<String>() {
        protected String resolve() {
            return toHtml(source, baseUrl);
        }
    };

    private final Ref<String> text = new LazyRef<String>() {
        protected String resolve() {
            return toText(source);
        }
    };

    private final String source;
    private final String baseUrl;

    public WikiText(String source, String baseUrl) {
        this.source = source;
        this.baseUrl = baseUrl;
    }

    public WikiText(String source) {
        this(source, null);
    }

    public String getSource() {
        return source;
    }

    public String getText() {
        return text.getValue();
    }

    public String getText(int maxChars) {
        String s = text.getValue();
        // For maxChars 20, "The quick brown fox jumps" is cut to "The quick brown f", backed up to
        // the space at 15 and returned as "The quick brown..."; a "..." in the last 22 kept
        // characters is preferred as the cut point, and maxChars below 3 throws when the text is
        // longer.
        if (s.length() > maxChars) {
            s = s.substring(0, maxChars - 3);
            final int lastIndexOfThreeDots = s.lastIndexOf("...");
            if (lastIndexOfThreeDots > 0 && lastIndexOfThreeDots >= maxChars - 25) {
                s = s.substring(0, lastIndexOfThreeDots + 3);
            } else {
                final int lastIndexOfSpace = s.lastIndexOf(' ');
                if (lastIndexOfSpace > 0 && lastIndexOfSpace >= maxChars - 15) {
                    s = s.substring(0, lastIndexOfSpace);
                }
                if (s.endsWith(".")) {
                    s += "..";
                } else {
                    s += "...";
                }
            }
        }
        return s;
    }

    public String getHtml() {
        return html.getValue();
    }

    public String toString() {
        return this.getText();
    }

    private static String wikiUrlToHtml(String input, String baseUrl) {
        final Matcher matcher = URL_PATTERN.matcher(input);
        if (matcher.find()) {
            int end = matcher.end();
            String url = matcher.group();
            // The label is everything between the URL and the closing ']', trimmed; an empty label
            // falls back to the URL.
            String text = input.substring(end, input.length() - 1).trim();
            if (text.length() == 0) {
                text = url;
            }
            final boolean isExternalLink = baseUrl != null && url.startsWith("http") && !url.startsWith(baseUrl);
            final String s = isExternalLink ? " rel='nofollow' target='_blank'" : "";
            if (url.startsWith("/") && baseUrl != null) {
            	url = baseUrl + url;
            }
            input = "<a href='" + url + "'" + s + ">" + text + "</a>";
        }
        return input;
    }

    private static String wikiUrlToText(String input) {
        final Matcher matcher = URL_PATTERN.matcher(input);
        if (matcher.find()) {
            int end = matcher.end();
            String url = matcher.group();
            String text = input.substring(end, input.length() - 1).trim();
            if (text.length() == 0) {
                text = url;
            }
            input = text;
        }
        return input;
    }

    private static String toHtml(String input, String baseUrl) {
        // '&' is escaped before '<' and '>' so their entities are not escaped twice; links are
        // matched after escaping, so URLs and labels appear escaped in the anchor.
        String s = input.replaceAll(NO_TEXT_REGEX, "").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br />");
        Matcher matcher = WIKI_URL_PATTERN.matcher(s);
        boolean find = matcher.find();
        StringBuffer result = new StringBuffer();
        while (find) {
            // quote the replacement so '\' and '$' in links are taken literally
            matcher.appendReplacement(result, Matcher.quoteReplacement(wikiUrlToHtml(matcher.group(), baseUrl)));
            find = matcher.find();
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String toText(String input) {
        Matcher matcher = WIKI_URL_PATTERN.matcher(input);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // quote the replacement so '\' and '$' in links are taken literally
            matcher.appendReplacement(result, Matcher.quoteReplacement(wikiUrlToText(matcher.group())));
        }
        matcher.appendTail(result);
        return result.toString();
    }

}
