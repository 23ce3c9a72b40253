/*
 * Computes HMAC signatures over request parameters: sign sorts them by key, percent-encodes each
 * key and value, joins them as key=value pairs with '&', runs that string through a Mac for the
 * given algorithm and key, and returns Base64 text. Initialised Mac objects are cached per
 * algorithm and key pair and shared across calls.
 */
package bamboo.core.util;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureHelper {
    public final static String HMAC_SHA256_ALGORITHM = "HmacSHA256";
    public final static String HMAC_MD5_ALGORITHM = "HmacMD5";
    private final static Logger log = LoggerFactory.getLogger(SignatureHelper.class);
    private static final String UTF8_CHARSET = "UTF-8";

    /**
     * Holds one initialised Mac per distinct (algorithm, secret key) pair for the lifetime of this
     * helper; no eviction is configured.
     */
    private final LoadingCache<Pair<String, String>, Mac> macCache;

    public SignatureHelper() {
        macCache = CacheBuilder.newBuilder()
                .build(CacheLoader.from(new Function<Pair<String, String>, Mac>() {
                    @Override
                    public Mac apply(Pair<String, String> input) {
                        return createMac(input.getLeftHand(), input.getRightHand());
                    }
                }));
    }

    /**
     * Example: {b="x y", a="1"} is signed as the string "a=1&b=x%20y", so the same map yields the
     * same string whatever its iteration order.
     */
    public String sign(Map<String, String> params, String algorithm, String secretKey) {
        final String paramString = sortAndConcat(params);
        final Mac mac = getMac(algorithm, secretKey);
        final Base64 base64 = new Base64();
        // The cached Mac is shared between callers, so signing is serialised on it; doFinal also
        // resets the Mac, leaving it ready for the next call with the same key.
        synchronized (mac) {
            final byte[] bytes = mac.doFinal(getUtfBytes(paramString));
            final String result = new String(base64.encode(bytes));
            log.info(paramString + " -> " + result + " (" + algorithm + ")");
            return result;
        }
    }

    /**
     * Runs only as the cache loader; the checked JCA failures become InternalException, which
     * getUnchecked passes on wrapped in Guava's UncheckedExecutionException.
     */
    private Mac createMac(String algorithm, String secretKey) {
        try {
            final SecretKeySpec secretKeySpec = new SecretKeySpec(getUtfBytes(secretKey), algorithm);
            final Mac mac = Mac.getInstance(algorithm);
            mac.init(secretKeySpec);
            return mac;
        } catch (NoSuchAlgorithmException exc) {
            throw new InternalException("secret key init failure", exc);
        } catch (InvalidKeyException exc) {
            throw new InternalException("secret key init failure", exc);
        }
    }

    private Mac getMac(String algorithm, String secretKey) {
        return macCache.getUnchecked(Pair.create(algorithm, secretKey));
    }

    private byte[] getUtfBytes(String string) {
        try {
            return string.getBytes(UTF8_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new InternalException(UTF8_CHARSET + " is unsupported!", e);
        }
    }

    private String sortAndConcat(final Map<String, String> params) {
        // TreeMap orders keys by natural String order, which determines the parameter order in the
        // signed string.
        final SortedMap<String, String> sortedParamMap = new TreeMap<String, String>(params);
        final StringBuffer buffer = new StringBuffer();
        Iterator<Map.Entry<String, String>> iter = sortedParamMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> kvpair = iter.next();
            buffer.append(percentEncodeRfc3986(kvpair.getKey()));
            buffer.append("=");
            buffer.append(percentEncodeRfc3986(kvpair.getValue()));
            // The separator goes only between pairs, so an empty map yields an empty string and
            // one entry yields just "k=v".
            if (iter.hasNext()) {
                buffer.append("&");
            }
        }
        return buffer.toString();
    }

    private String timestamp() {
        Calendar cal = Calendar.getInstance();
        DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dfm.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dfm.format(cal.getTime()) + ".000Z";
    }

    private String percentEncodeRfc3986(String s) {
        String out;
        try {
            // URLEncoder produces form encoding; the replacements turn '+' into %20, encode '*'
            // and leave '~' unescaped, so "a b*~" becomes "a%20b%2A~".
            out = URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            out = s;
        }
        return out;
    }
}
