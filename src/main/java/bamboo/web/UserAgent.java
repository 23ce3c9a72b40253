/*
 * Classifies an HTTP client from its request headers into a player or browser type, a major
 * version number and an operating system. The public get(Map) checks for a Flash version header
 * first; otherwise it takes the user-agent header and passes it to _get. _get tests the string
 * against a fixed series of substrings and returns on the first match. getVersion reads the
 * version from the digits after a marker and getOs supplies the operating system, while anything
 * unmatched yields one shared unknown instance with version -1.
 */
package bamboo.web;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAgent {
    public static final String UNKNOWN = "unknown";

    public static final String MPLAYER = "MPlayer";
    public static final String MIKES = "Mikes";
    public static final String QUICKTIME = "QuickTime";
    public static final String ITUNES = "ITunes";
    public static final String JAVA = "Java";
    public static final String WINAMP = "Winamp";
    public static final String REAL = "Real";
    public static final String BLACK_BERRY = "BlackBerry";
    public static final String FLASH = "Flash";

    public static final String OS_LINUX = "Linux";
    public static final String OS_WINDOWS = "Windows";
    public static final String OS_MACOS = "Mac OS";
    public static final String OS_IPHONEOS = "IPhone OS";
    public static final String OS_BLACKBERRY = "Blackberry";

    public static final String FIREFOX = "Firefox";
    public static final String SEAMONKEY = "SeaMonkey";
    public static final String IE = "IE";
    public static final String SAFARI = "Safari";
    public static final String IPHONE = "IPhone";
    public static final String IPHONE_PLAYER = "IPhone-Player";
    public static final String OPERA = "Opera";
    public static final String CHROME = "Chrome";

    private static final Logger log = LoggerFactory.getLogger(UserAgent.class);
    /**
     * Shared result for a missing or unrecognised header, so get never returns null.
     */
    private static final UserAgent UNKNOWN_AGENT = new UserAgent(UNKNOWN, -1, UNKNOWN);

    private String type;
    /**
     * Major version only; -1 when the type carries no version or none could be read.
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
        // The Flash header wins over user-agent, and its value, not the user-agent string, is what
        // getOs inspects.
        if (headers.containsKey("x-flash-version")) {
            // flash flv player sends X-Flash-Version header
            agent = new UserAgent(FLASH, -1, getOs(headers.get("x-flash-version")));
        }
        else {
            String userAgentHeader = headers.get("user-agent");
            // Map lookups are case-sensitive, so the lower-case key is tried first and the
            // capitalised one second; if both are absent the null reaches _get and gives the
            // unknown agent.
            if (userAgentHeader == null) {
                userAgentHeader = headers.get("User-Agent");
            }
            agent = get(userAgentHeader);
        }
        return agent;
    }

    private static UserAgent get(String userAgent) {
        UserAgent result = _get(userAgent);
        if (log.isDebugEnabled()) {
            log.debug("detected "+result);
        }
        return result;
    }

    @Override
    public String toString() {
        // For example the agent built in main prints as "IE/6", and a type without a version as
        // "Mikes/-1".
        return getType() + "/" + getVersion();
    }
    
    private static UserAgent _get(String userAgent) {
        if (userAgent != null) {
            // The OS is computed once up front and reused by every branch except BlackBerry, which
            // forces its own OS value.
            String os = getOs(userAgent);

            // Checks run in order and the first match returns, so a string matching several tests
            // gets the earliest type; players are mostly matched by prefix, browsers by substring.
            if (userAgent.startsWith("NSPlayer") || userAgent.startsWith("Windows-Media-Player"))
                return new UserAgent(MPLAYER, -1, os);
            if (userAgent.startsWith("1000M"))
                return new UserAgent(MIKES, -1, os);
            if (userAgent.startsWith("QuickTime"))
                return new UserAgent(QUICKTIME, -1, os);
            if (userAgent.startsWith("iTunes"))
                return new UserAgent(ITUNES, -1, os);
            if (userAgent.contains("BlackBerry"))
                return new UserAgent(BLACK_BERRY, -1, OS_BLACKBERRY);
            if (userAgent.contains("Java"))
                return new UserAgent(JAVA, -1, os);
            if (userAgent.startsWith("Winamp"))
                return new UserAgent(WINAMP, -1, os);
            // firefox
            if (userAgent.contains("Firefox")) {
                return new UserAgent(FIREFOX, getVersion(userAgent, "Firefox/"), os);
            }
            if (userAgent.contains("Iceweasel")) {
                //Debian binary version
                return new UserAgent(FIREFOX, getVersion(userAgent, "Iceweasel/"), os);
            }
            if (userAgent.contains("SeaMonkey") || userAgent.contains("Iceape")){
                return new UserAgent(SEAMONKEY, -1, os);
            }
            // Chrome is tested before Safari because a Chrome user-agent string also contains
            // "Safari"; swapping the two would report Chrome as Safari.
            if (userAgent.contains("Chrome")) {
                return new UserAgent(CHROME, getVersion(userAgent, "Chrome/"), os);
            }
            if (userAgent.contains("Safari")) {
                // Safari with "iPhone" becomes IPHONE with no version; otherwise the digits after
                // "Version/" are read, e.g. "Version/5.0.2 Safari/533" gives 5.
                if (userAgent.contains("iPhone")) {
                    return new UserAgent(IPHONE, -1, os);
                }
                else {
                    return new UserAgent(SAFARI, getVersion(userAgent, "Version/"), os);
                }
            }
            // ipod / iphone web browser is not Safari
            if (userAgent.contains("iPhone")) {
                return new UserAgent(IPHONE_PLAYER, -1, os);
            }
            // Opera must start the string, and the version is read after "Opera/", so "Opera/9.80
            // (...)" gives 9.
            if (userAgent.startsWith("Opera")) {
                return new UserAgent(OPERA, getVersion(userAgent, "Opera/"), os);
            }
            if (userAgent.contains("MSIE")) {
                return new UserAgent(IE, getVersion(userAgent, "MSIE "), os);
            }
        }

        return UNKNOWN_AGENT;
    }

    private static String getOs(String userAgent) {
        // First match wins, so a string naming both Windows and Linux reports Windows, and one
        // containing "Mac OS X" reports Mac OS before the iPhone OS test is reached; that last
        // test only applies when none of the earlier markers appear.
        return userAgent.contains("Windows") ? OS_WINDOWS
                : (userAgent.contains("Mac OS") || userAgent.contains("Darwin")) ? OS_MACOS
                : userAgent.contains("Linux") ? OS_LINUX
                : userAgent.contains("Apple iPhone OS") ? OS_IPHONEOS :
                UNKNOWN;
    }

    /**
     * Reads the digits right after the pattern. For example, "MSIE 6.0" with "MSIE " gives 6 and
     * "Chrome/120.0" with "Chrome/" gives 120. Returns -1 if the pattern is absent, ends the
     * string, or is followed by a non-digit.
     */
    private static int getVersion(String userAgent, String pattern) {
        int version = -1;

        int index = userAgent.indexOf(pattern);
        if (index != -1) {
            for (int pos = index + pattern.length(); pos < userAgent.length(); pos++) {
                char value = userAgent.charAt(pos);
                if (value < '0' || value > '9') {
                    break;
                }
                // Math.max turns the -1 start into 0 at the first digit, so "120" builds 1, 12,
                // 120; with no digit the loop breaks at once and -1 remains.
                version = Math.max(version, 0) * 10 + value - '0';
            }
        }

        return version;
    }

    public static void main(String[] argv) {
        Map<String, String> headers = new HashMap<String, String>();
        // Without arguments the sample string goes through the IE branch and prints "IE 6
        // Windows"; a first argument replaces it as the user-agent value.
        headers.put("user-agent", argv.length > 0 ? argv[0] : "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
        UserAgent userAgent = UserAgent.get(headers);
        System.err.println(userAgent.getType() + " " + userAgent.getVersion() + " " + userAgent.getOs());
    }

}
