package com.teltetro.chessfor2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltetro.engine.chess.Clock;

public class ViewClock extends TextView
{
	private long m_lastDisplayedTime = Long.MAX_VALUE;

	private Runnable m_updater;
	
	public ViewClock(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	void setClock(Clock c)
	{
		// Only the latest clock is shown, so the updater of an earlier call stops.
		removeCallbacks(m_updater);
		m_updater = new Runnable() {
			@Override
			public void run() {
				setText(getTimeDisplay(c));
				if (c != null) {
					// A non-null clock is shown again every 500 ms until another one is set.
					postDelayed(this, 500);
				}
			}
		};
		post(m_updater);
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
