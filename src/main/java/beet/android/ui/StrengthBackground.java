/*
 * A plain View that tells listeners each time it has been measured, so they can then read its
 * size. onSizeMeasured hands out the dispatcher so that listeners can be added.
 */
package beet.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import bamboo.core.event.ListenerSupport;
import bamboo.core.event.SimpleEvent;
import bamboo.core.event.SimpleEventDispatcher;

public class StrengthBackground extends View {
    private final SimpleEventDispatcher<Object> sizeMeasureDispatcher = new SimpleEventDispatcher<>();

    public StrengthBackground(Context context) {
        super(context);
    }

    public StrengthBackground(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Fires after super.onMeasure has set the measured dimensions. The event itself carries no
        // size, only empty strings.
        sizeMeasureDispatcher.broadcast("", "");
    }

    public ListenerSupport<SimpleEvent<Object>> onSizeMeasured() {
        return sizeMeasureDispatcher;
    }
}
