package com.teltetro.chessfor2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltetro.engine.chess.Clock;

public class ViewClock extends TextView
{
	private long m_lastDisplayedTime = Long.MAX_VALUE;
	
	public ViewClock(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	void setClock(Clock c)
	{
		Runnable updater = new Runnable() {
			@Override
			public void run() {
				setText(getTimeDisplay(c));
				if (c != null) {
					// Repeats every 500 ms for as long as this clock is non-null.
					postDelayed(this, 500);
				}
			}
		};
		post(updater);
	}

	@SuppressLint("DefaultLocale")
	private String getTimeDisplay(Clock c)
	{
		String text;
		long tRemain;
		if (c == null) {
			text = "--:--";
		}
		else {
			tRemain = Math.max(0L, c.getTimeRemain());
			long delta = tRemain - m_lastDisplayedTime;
			// Small upward jumps under 500 ms keep the previous value so the display does not
			// flicker back. The initial Long.MAX_VALUE makes the first reading always shown.
			if ((delta > 0) && (delta < 500)) {
				tRemain = m_lastDisplayedTime;
			}
			else {
				m_lastDisplayedTime = tRemain;
			}
			tRemain = tRemain / 1000;
			long tRemainSec = tRemain % 60;
			long tRemainMin = tRemain / 60;
			text = String.format("%d:%02d", tRemainMin, tRemainSec);
		}
		return text;
	}
}
