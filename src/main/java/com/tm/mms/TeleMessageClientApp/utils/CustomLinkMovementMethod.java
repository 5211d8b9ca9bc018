/*
 * Handles link taps in TextViews, ignoring long presses and highlighting the tapped link word.
 * getInstance hands out one shared instance, so the press-time fields are shared by every TextView
 * that uses it. On ACTION_UP within 500 ms of ACTION_DOWN, it finds the character under the
 * finger. If a URLSpan covers that character, it takes the surrounding space-delimited word and
 * adds a light-blue background span, and LinkMovementMethod then handles the event as usual.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class CustomLinkMovementMethod extends LinkMovementMethod
{
	private static CustomLinkMovementMethod linkMovementMethod = new CustomLinkMovementMethod();
	private static Context movementContext;
	private long _startClickTime = 0;
	private long _endClickTime = 0;

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
	                            MotionEvent event) 
	{
		
		int action = event.getAction();
		if(action == MotionEvent.ACTION_DOWN)
			_startClickTime = System.currentTimeMillis();
		else if( action == MotionEvent.ACTION_UP)
		{
			_endClickTime = System.currentTimeMillis();
			// A press longer than 500 ms returns false without calling super, so the link is not
			// opened.
			if(_endClickTime - _startClickTime > 500)
				return false;
			
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Subtracting padding and adding scroll turns view coordinates into layout coordinates
			// for getLineForVertical and getOffsetForHorizontal.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
			if (link.length != 0) 
			{
				int startIndex = getPreviouseSpaceIndex(off, buffer.toString());
				int endIndex =  getNextSpaceIndex(off, buffer.toString());
				String selectedWord = buffer.toString().substring(startIndex, endIndex);
				selectedWord = selectedWord.trim();
				if(selectedWord != null) 
				{
					// indexOf finds the first occurrence of the word anywhere in the text, and
					// that is where the highlight goes.
					int ix = ((TextView)widget).getText().toString().indexOf(selectedWord);
					if(ix==-1){
						ix = ((TextView)widget).getText().toString().indexOf(selectedWord);
					}
					Spannable word = (Spannable)((TextView)widget).getText();
					BackgroundColorSpan cs = new BackgroundColorSpan(Color.rgb(126, 192, 238));
					if((ix >-1)&&(selectedWord.length()+ix)<=((TextView)widget).getText().length()){
						// The span is set on the TextView's own text, so the highlight stays after
						// the event ends.
						word.setSpan(cs, ix, ix + selectedWord.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
				}
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}

	public static MovementMethod getInstance(Context context) 
	{
		// Stores the context in a static field shared by all callers; the last call wins.
		movementContext = context;
		return linkMovementMethod;
	}

	/**
	 * Walks left until a space or index 0; the returned index points at the space itself.
	 */
	public int getPreviouseSpaceIndex(int startIndex, String message)
	{
		while (startIndex > 0 && startIndex < message.length() && message.charAt(startIndex) != ' ') 
		{
			startIndex--;
		}
		return startIndex;
	}

	/**
	 * Walks right until a space or the end of the string; an index of 0 is returned unchanged.
	 */
	public int getNextSpaceIndex(int startIndex, String message)
	{
		while (startIndex > 0 && startIndex < message.length() && message.charAt(startIndex) != ' ') 
		{
			startIndex++;
		}
		return startIndex;
	}

}
