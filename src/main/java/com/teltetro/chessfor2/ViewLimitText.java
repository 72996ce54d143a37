/*
 * Scrollable text log capped near 2000 characters, dropping the oldest text first; reset writes
 * the app name, co_name and a blank line.
 */
package com.teltetro.chessfor2;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class ViewLimitText extends TextView
{
	private final static int LIMIT = 2000;
	
	public ViewLimitText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setMovementMethod(new ScrollingMovementMethod());
		reset();
	}

	public void reset()
	{
		setText("");
		appendMsg(getResources().getString(R.string.app_name));
		appendMsg(getResources().getString(R.string.co_name));
		appendMsg("");
	}
	
	public void appendMsg(String msg)
	{
		String info = getText().toString() + '\n' + msg;
		if (info.length() > LIMIT) {
			// For 2100 characters, start is 100 and the kept text begins at the first newline from
			// there; with no newline, the last 2000 characters are kept.
			int start = info.length() - LIMIT;
			int lineStart = info.indexOf('\n', start);
			if (lineStart >= 0) {
				info = info.substring(lineStart);
			}
			else {
				info = info.substring(start);
			}
		}
		setText(info);
	}
}
