/*
 * Classifies a client from request headers into a client type, a major version and an OS name. An
 * x-flash-version header takes precedence over everything else. Otherwise the user-agent header
 * goes through an ordered chain of prefix and substring tests, and the first test that matches
 * decides the result. A missing header, or one that matches nothing, yields one shared instance
 * whose type and OS are UNKNOWN and whose version is -1.
 */
package bamboo.net;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAgent {
    public static final String BLACK_BERRY = "BlackBerry";

    public static final String CHROME = "Chrome";

    public static final String FIREFOX = "Firefox";
    public static final String FLASH = "Flash";
    public static final String IE = "IE";
    public static final String IPHONE = "IPhone";
    public static final String IPHONE_PLAYER = "IPhone-Player";

    public static final String ITUNES = "ITunes";
    public static final String JAVA = "Java";
    public static final String MIKES = "Mikes";
    public static final String MPLAYER = "MPlayer";
    public static final String OPERA = "Opera";
    public static final String OS_BLACKBERRY = "Blackberry";
    public static final String OS_IPHONEOS = "IPhone OS";
    public static final String OS_LINUX = "Linux";
    public static final String OS_MACOS = "Mac OS";
    public static final String OS_WINDOWS = "Windows";
    public static final String QUICKTIME = "QuickTime";
    public static final String REAL = "Real";
    public static final String SAFARI = "Safari";
    public static final String SEAMONKEY = "SeaMonkey";
    public static final String UNKNOWN = "unknown";
    public static final String WINAMP = "Winamp";
    private static final Logger log = LoggerFactory
            .getLogger(UserAgent.class);
    /**
     * Shared across all callers, so it must not be mutated.
     */
    private static final UserAgent UNKNOWN_AGENT = new UserAgent(UNKNOWN, -1, UNKNOWN);

    private String type;

    /**
     * -1 whenever the type carries no parsed version or no digits follow the version marker.
     */
    private int version;

    private String os;

    private UserAgent(String type, int version, String os) {
        this.type = type;
        this.version = version;
        this.os = os;
    }

    public String getType() {
        return type;
    }

    public String getOs() {
        return os;
    }

    public int getVersion() {
        return version;
    }

    public static UserAgent get(Map<String, String> headers) {
        UserAgent agent;

        // The Flash header's value is scanned for OS names. It never yields a version.
        if (headers.containsKey("x-flash-version")) {
            agent = new UserAgent(FLASH, -1,
                    getOs(headers.get("x-flash-version")));
        } else {
            // Map lookups are case-sensitive, so both the lowercase and the conventional spelling
            // of the header name are tried.
            String userAgentHeader = headers.get("user-agent");
            if (userAgentHeader == null) {
                userAgentHeader = headers.get("User-Agent");
            }
            agent = get(userAgentHeader);
        }

        return agent;
    }

    private static UserAgent get(String userAgent) {
        return _get(userAgent);
    }

    public String toString() {
        return getType() + "/" + getVersion();
    }

    /**
     * Order decides ties. A string containing both "Chrome" and "Safari" returns CHROME because
     * that test comes first. A string containing "Firefox" is never checked for SeaMonkey.
     */
    private static UserAgent _get(String userAgent) {
        if (userAgent != null) {
            String os = getOs(userAgent);

            if (userAgent.startsWith("NSPlayer")
                    || userAgent.startsWith("Windows-Media-Player"))
                return new UserAgent(MPLAYER, -1, os);

            if (userAgent.startsWith("1000M"))
                return new UserAgent(MIKES, -1, os);

            if (userAgent.startsWith("QuickTime"))
                return new UserAgent(QUICKTIME, -1, os);

            if (userAgent.startsWith("iTunes"))
                return new UserAgent(ITUNES, -1, os);

            // BlackBerry ignores the parsed OS and always reports OS_BLACKBERRY.
            if (userAgent.contains("BlackBerry"))
                return new UserAgent(BLACK_BERRY, -1, OS_BLACKBERRY);

            if (userAgent.contains("Java"))
                return new UserAgent(JAVA, -1, os);

            if (userAgent.startsWith(WINAMP))
                return new UserAgent(WINAMP, -1, os);

            if (userAgent.contains(FIREFOX))
                return new UserAgent(FIREFOX, getVersion(userAgent,
                        FIREFOX + "/"), os);

            // Iceweasel is reported as Firefox
            if (userAgent.contains("Iceweasel"))
                return new UserAgent(FIREFOX, getVersion(userAgent,
                        "Iceweasel/"), os);

            if (userAgent.contains(SEAMONKEY) || userAgent.contains("Iceape"))
                return new UserAgent(SEAMONKEY, -1, os);

            if (userAgent.contains(CHROME))
                return new UserAgent(CHROME, getVersion(userAgent, CHROME + '/'),
                        os);

            // Safari on an iPhone is reported as IPHONE with no version. Other Safari strings read
            // the digits after "Version/".
            if (userAgent.contains(SAFARI))
                if (userAgent.contains("iPhone"))
                    return new UserAgent(IPHONE, -1, os);
                else
                    return new UserAgent(SAFARI, getVersion(userAgent,
                            "Version/"), os);

            // Reached only when "Safari" is absent, so an iPhone string without it counts as the
            // player.
            if (userAgent.contains("iPhone"))
                return new UserAgent(IPHONE_PLAYER, -1, os);

            if (userAgent.startsWith(OPERA))
                return new UserAgent(OPERA, getVersion(userAgent, OPERA
                        + "/"), os);

            // Example: "MSIE 6.0" reads the digits after "MSIE ", giving version 6.
            if (userAgent.contains("MSIE"))
                return new UserAgent(IE, getVersion(userAgent, "MSIE "), os);
        }

        return UNKNOWN_AGENT;
    }

    /**
     * The first match wins, in this order: Windows, Mac OS or Darwin, Linux, then Apple iPhone OS.
     * A string that contains both "iPhone OS" and "Mac OS" is therefore reported as OS_MACOS.
     */
    private static String getOs(String userAgent) {
        return userAgent.contains("Windows") ? OS_WINDOWS : userAgent
                .contains(OS_MACOS)
                || userAgent.contains("Darwin") ? OS_MACOS : userAgent
                .contains(OS_LINUX) ? OS_LINUX : userAgent
                .contains("Apple iPhone OS") ? OS_IPHONEOS : UNKNOWN;
    }

    // the digits after the pattern are read as the version
    private static int getVersion(String userAgent, String pattern) {
        int i = -1;
        // Only the first occurrence of the pattern is examined.
        int index = userAgent.indexOf(pattern);
        // "Firefox/3.6" gives 3, "Firefox/10.0" gives 10, and a non-digit or the end of the string
        // gives -1.
        if (index != -1)
            for (int pos = pattern.length() + index; pos < userAgent.length(); pos++) {
                char c = userAgent.charAt(pos);
                if (c < '0' || c > '9')
                    break;
                // Math.max turns the initial -1 into 0 before the first digit is added, so a
                // leading 0 gives version 0.
                i = Math.max(i, 0) * 10 + c - '0';
            }
        return i;
    }

    /**
     * Classifies the first argument, or a built-in MSIE sample when no argument is given, and
     * prints the result to stderr. The sample passes every earlier test without matching, reaches
     * the MSIE check and prints "IE 6 Windows".
     */
    public static void main(String[] argv) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers
                .put(
                        "user-agent",
                        argv.length > 0 ? argv[0]
                                : ("Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)"));

        UserAgent userAgent = get(headers);
        System.err.println(userAgent.getType() + " " + userAgent.getVersion()
                + " " + userAgent.getOs());
    }
}
