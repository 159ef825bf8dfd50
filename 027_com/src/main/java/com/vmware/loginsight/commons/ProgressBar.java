/*
 * Draws a one-line console progress bar that redraws in place by starting each write with a
 * carriage return. A redraw shows a spinner, a 49-cell bar with its percent, and an ETA. advance
 * adds a fixed step, rebuilds the bar text and redraws. start schedules periodic redraws on a
 * timer so the spinner keeps turning between steps, and stop ends the line and cancels that timer.
 */
package com.vmware.loginsight.commons;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

public class ProgressBar {

	private static final int BAR_LENGTH = 50;
	private static final int DEFAULT_ANIMATION_INTERVAL_IN_MILLI_SEC = 500;

	private static final char[] ANIMATION_CHARS = new char[] { '|', '/', '-', '\\' };

	private int finishedUnits = 0;
	private int totalUnitsOfWork;
	private int unitsPerAdvance;
	private String showString;
	private String progressString;
	private boolean visible;
	private Timer timer;
	private int updateCounter;
	private boolean colorBar;
	private long startTime;
	private SimpleDateFormat dateFormatter;

	public ProgressBar(int totalUnitsOfWork, int unitsPerAdvance, boolean colorBar) {
		// Clamping to at least 1 keeps the percent division in updateProgress from dividing by
		// zero.
		if (totalUnitsOfWork < 1) {
			totalUnitsOfWork = 1;
		}
		this.totalUnitsOfWork = totalUnitsOfWork;
		this.unitsPerAdvance = unitsPerAdvance;
		this.colorBar = colorBar;

		timer = new Timer();
		finishedUnits = 0;
		updateCounter = 0;
		visible = true;

		dateFormatter = new SimpleDateFormat("HH:mm:ss");
		dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		updateProgress();
	}

	public void show() {
		visible = true;
		updateBar();
	}

	public void hide() {
		visible = false;
		StringBuilder emptyStr = new StringBuilder();
		emptyStr.append("\r");
		// Blanks the line in blocks of ten spaces, one block more than the last shown text needs,
		// then returns the cursor to column zero.
		for (int i = 0; i < showString.length() / 10 + 1; i++) {
			emptyStr.append("          ");
		}
		emptyStr.append("\r");
		System.out.print(emptyStr.toString());
	}

	public void stop() {
		System.out.println();
		// The timer thread is not a daemon, so it keeps running until it is cancelled here.
		timer.cancel();
	}

	public void start() {
		start(DEFAULT_ANIMATION_INTERVAL_IN_MILLI_SEC);
	}

	public void start(int animationIntervalInMilliSec) {
		timer.schedule(new UpdateBarTask(this), 0, animationIntervalInMilliSec);
		// The ETA's elapsed time is measured from this moment.
		startTime = System.currentTimeMillis();
	}

	public void advance() {
		finishedUnits += unitsPerAdvance;

		if (finishedUnits > totalUnitsOfWork) {
			finishedUnits = totalUnitsOfWork;
		}

		updateProgress();
		updateBar();
	}

	protected void updateBar() {
		updateCounter++;
		// Raising the counter on every redraw cycles the spinner through the four characters.
		showString = "[" + ANIMATION_CHARS[updateCounter % 4] + "] " + progressString + " ["
				+ getTimeString() + "]";
		if (visible) {
			System.out.print("\r" + showString);
		}
	}

	protected String getTimeString() {
		if (finishedUnits == 0) {
			return "ETA: --:--:--";
		}
		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - startTime;
		// For example, 10 of 40 units done after 20000 ms gives 2000 ms per unit times 30
		// remaining, which is 60000 ms, printed as 00:01:00. The GMT formatter keeps any zone
		// offset out of this duration.
		long estimate = (long) (((float) elapsed / finishedUnits) * (totalUnitsOfWork - finishedUnits));

		return "ETA: " + dateFormatter.format(new Date(estimate));
	}

	private void updateProgress() {
		int percent = (int) (((float) finishedUnits / totalUnitsOfWork) * 100);
		StringBuilder barString = new StringBuilder();
		if (colorBar) {
			barString.append("\u001b[1;40m");
			int i = 1;
			// The bar starts at 1 and fills while i is below percent/100*50. At 25% that gives 12
			// cells, then '>' and spaces, so every bar is 49 cells wide.
			for (; i < ((float) percent / 100) * BAR_LENGTH; i++) {
				barString.append(" ");
			}
			barString.append("\u001b[0;00m");
			for (; i < BAR_LENGTH; i++) {
				barString.append(" ");
			}
		} else {
			int i = 1;
			for (; i < ((float) percent / 100) * BAR_LENGTH; i++) {
				barString.append("=");
			}
			if (i < BAR_LENGTH) {
				barString.append(">");
				i++;
			}
			for (; i < BAR_LENGTH; i++) {
				barString.append(" ");
			}

		}

		progressString = String.format("[%s %3d%%]", barString.toString(), percent);
	}

}
