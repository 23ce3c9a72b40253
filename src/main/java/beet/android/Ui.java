/*
 * Static UI helpers: one maps a status level to an LED drawable, and the other turns a text view's
 * text into a clickable link.
 */
package beet.android;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import bamboo.core.util.InternalException;

import beet.android.service.StatusLevel;

public class Ui {
	
	public static int getLedImageResource(StatusLevel level) {
		
		int result;
		switch(level) {
		
		case ERROR:
			result = R.drawable.led_error;
			break;

		case NONE:
			result = R.drawable.led_none;
			break;
			
		// Both levels share the connecting LED.
		case NOTSHAREABLE:
		case CONNECTING:
			result = R.drawable.led_connecting;
			break;
			
		case OK:
			result = R.drawable.led_ok;
			break;
		// Any level not listed above is reported as an internal error instead of being given a
		// drawable.
		default:
			throw new InternalException("unknown level " + level);
		}
		return result;
	}
	
	// Turns the whole text of the view into a link that runs onClick.
	public static void makeHyperLink(TextView textView, final Runnable onClick) {
		
		final ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				onClick.run();
			}
		};
		
		CharSequence text = textView.getText();
		// Plain text cannot carry spans, so it is copied into a SpannableString first.
		if (!(text instanceof Spannable)) {
			text = new SpannableString(text);
		}
		
		((Spannable) text).setSpan(clickableSpan, 0, ((Spannable) text).length(), 0);
		
		textView.setText(text);
		// Without LinkMovementMethod the view would not deliver touches to the clickable span.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
