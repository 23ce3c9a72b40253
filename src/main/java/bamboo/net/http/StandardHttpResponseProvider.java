/*
 * Supplies new HttpResponse objects with the Server, Date and Last-Modified headers already set.
 * The date is formatted in GMT, and the formatted string is reused for up to the granularity
 * period.
 */
package bamboo.net.http;

import com.google.inject.Provider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StandardHttpResponseProvider implements Provider<HttpResponse> {
    private long timeLastGenerated;
    private long granularity             = 1000;
    private SimpleDateFormat dateFormat  = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
    private String currentDate;

    {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private String getCurrentDate() {
        long currentTime = System.currentTimeMillis();
        // Reformats only when more than granularity (1000 ms) has passed: after a string is made
        // at t=5000, a call at 5800 reuses it and a call at 6001 makes a new one.
        if (currentTime - timeLastGenerated > granularity) {
            timeLastGenerated = currentTime;
            currentDate       = dateFormat.format(new Date(currentTime));
        }
        return currentDate;
    }

    @Override
    public HttpResponse get() {
        HttpResponse response = new HttpResponse();
        response.setHeader("Server", "Example Streaming Server");
        response.setHeader("Date", getCurrentDate());
        response.setHeader("Last-Modified", getCurrentDate());
        return response;
    }
}
