/*
 * Chess clock counting milliseconds. While running it counts down, and on stop it adds a post-move
 * increment if time remains. Preset bundles the initial time, the increment and a display label.
 * Calls must alternate between start and stop, and getTimeRemain computes the live value without
 * changing state.
 */
package com.teltetro.engine.chess;

import java.io.Serializable;

public class Clock implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum Preset {
		TIME_5(min2ms(5), 0, "5 min"), TIME_10(min2ms(10), 0, "10 min"), TIME_15_10(
				min2ms(15), sec2ms(10), "15|10"), TIME_30(min2ms(30), 0, "30 min"), TIME_UNLIMITED(
				0, 0, "unlimited");
		private static long min2ms(int minutes) {
			// The math is in int, so 5 minutes gives 300000 ms. Values above about 35791 minutes
			// would overflow before widening to long.
			return minutes * 60 * 1000;
		}
		private static long sec2ms(int seconds) {
			return seconds * 1000;
		};

		private final long m_tInitial;
		private final long m_tIncrementPost;
		public final String m_label;

		Preset(long tInitial, long tIncrementPost, String label) {
			m_tInitial = tInitial;
			m_tIncrementPost = tIncrementPost;
			m_label = label;
		}
		public static Preset fromLabel(String label) {
			for (Preset preset : Preset.values()) {
				if (preset.m_label.equals(label)) {
					return preset;
				}
			}
			return null;
		}
		@Override
		public String toString() {
			return m_label;
		}
		public Clock newClock() {
			// A null clock means no time control, and Game treats null clocks as untimed.
			return this == TIME_UNLIMITED ? null : new Clock(m_tInitial,
					m_tIncrementPost);
		}
	}

	private long m_tStart;
	private boolean m_isRunning = false;
	private long m_tRemain;
	private final long m_tIncrementPost;

	public Clock(long tInitial, long tIncrementPost) {
		m_tRemain = tInitial;
		m_tIncrementPost = tIncrementPost;
	}

	public long getTimeRemain() {
		long tRet;
		// While running, the stored remainder is left untouched and only the elapsed time is
		// subtracted. stop() makes the reduction permanent.
		if (m_isRunning) {
			long tStop = System.currentTimeMillis();
			long tUsed = tStop - m_tStart;
			tRet = m_tRemain - tUsed;
		} else {
			tRet = m_tRemain;
		}
		return tRet;
	}

	public void setTimeRemain(long tRemain) {
		m_tRemain = tRemain;
	}

	public void start() {
		// Calling start again while running does not reset the start time.
		if (!m_isRunning) {
			m_tStart = System.currentTimeMillis();
			m_isRunning = true;
		}
	}

	public long stop() {
		if (m_isRunning) {
			m_tRemain = getTimeRemain();
			// The increment is added only if time is left. For 15|10 with 3000 ms left the result
			// is 13000. At 0 or below no increment is added, so the caller still sees the timeout.
			if (m_tRemain > 0) {
				m_tRemain += m_tIncrementPost;
			}
			m_isRunning = false;
		}
		return m_tRemain;
	}

	public boolean isRunning() {
		return m_isRunning;
	}
}
