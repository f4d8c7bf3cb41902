package com.priverix.sportlinked.dwf.live;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.Config;

import java.util.Formatter;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Chronometer-like text view that can count up or down to a maximum time, changes its text colour
 * when the time is up and allows setting the elapsed time to a specific value.
 */
@RemoteViews.RemoteView
public class SLChronometer extends TextView {
    /**
     * The count direction is a boolean: true counts down, false counts up.
     */
    public static final boolean COUNT_DOWN = true;
    public static final boolean COUNT_UP = false;

    private long baseTime;
    private String format;
    private OnChronometerTickListener tickListener;

    private boolean started;
    private boolean running;
    private boolean countDown;
    private int doneColor;
    private int runningColor;
    /**
     * In seconds; elapsedMillis and baseTime are in milliseconds.
     */
    private long maxTime = 0;
    /**
     * Grows by 1000 on each tick, but only while a tick listener is set; the display comes from
     * baseTime instead.
     */
    private long elapsedMillis;

    private boolean windowVisible;
    private boolean formatErrorLogged;

    private Formatter formatter;
    private Locale locale;
    private StringBuilder formatBuilder;
    /**
     * Reused on every tick to avoid an allocation per update.
     */
    private Object[] formatArgs = new Object[1];
    private StringBuilder timeBuilder = new StringBuilder(8);



    public interface OnChronometerTickListener {
        void onChronometerTick(SLChronometer chronometer);

        void onChronometerFinished(SLChronometer chronometer);
    }

    public SLChronometer(Context context) {
        this(context, null, 0);
    }

    public SLChronometer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLChronometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.countDown = false;
        // Taken before styled attributes apply; this colour is restored whenever the time is not
        // up.
        this.runningColor = this.getCurrentTextColor();

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.com_priverix_sportlinked_dwf_live_SLChronometer, defStyle, 0);
        setFormat(attributes.getString(0));
        setCountDirection(attributes.getBoolean(1, COUNT_UP));
        setMaxTime(attributes.getInteger(2, 60));
        setTextDoneColor(attributes.getColor(3, 0xff00ffff));
        attributes.recycle();

        init();
    }

    public void init() {
        baseTime = SystemClock.elapsedRealtime();
        updateDisplay(baseTime);
    }

    /**
     * Reposts message 2 every 1000 ms while running; updateRunState cancels it by removing message
     * 2.
     */
    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (running) {
                sendMessageDelayed(Message.obtain(this, 2), 1000);
                updateDisplay(SystemClock.elapsedRealtime());
                if (running) {
                    advanceTick();
                }
            }
        }
    };


    /**
     * The listener gets a tick with the old count before elapsedMillis is zeroed.
     */
    public void resetBaseNow() {
        this.baseTime = SystemClock.elapsedRealtime();
        advanceTick();

        elapsedMillis = 0;
        updateDisplay(baseTime - elapsedMillis);
    }

    /**
     * Returns the time at which the chronometer was started in
     * terms of the {@link SystemClock#elapsedRealtime()} clock.
     *
     * @return Base time
     */
    public long getBase() {
        return baseTime;
    }

    /**
     * Sets the format string used for display.  The chronometer will display
     * this string, with the first "%s" replaced by the current timer value
     * in "MM:SS" or "H:MM:SS" form.
     * <p>
     * If the format string is null, or if you never call this, the
     * timer will simply display the timer value in "MM:SS" or "H:MM:SS" form.
     *
     * @param format Format string
     */
    public void setFormat(String format) {
        this.format = format;
        if (format != null && formatBuilder == null) {
            formatBuilder = new StringBuilder(format.length() * 2);
        }
    }

    /**
     * Returns the current format string as set by {@link #setFormat}.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Sets the listener to be called when the chronometer changes.
     *
     * @param listener The listener.
     */
    public void setOnChronometerTickListener(OnChronometerTickListener listener) {
        tickListener = listener;
    }

    /**
     * @return The listener (may be null) that is listening for chronometer change
     * events.
     */
    public OnChronometerTickListener getOnChronometerTickListener() {
        return tickListener;
    }

    /**
     * Start counting.
     */
    public void start() {
        started = true;
        updateRunState();
    }

    /**
     * Stop counting.
     */
    public void stop() {
        started = false;
        updateRunState();
    }

    public void setStarted(boolean started) {
        this.started = started;
        updateRunState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        windowVisible = false;
        updateRunState();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        windowVisible = visibility == VISIBLE;
        updateRunState();
    }

    private synchronized void updateDisplay(long now) {
        // Rounded to whole seconds. Counting up with max 60, 45 400 ms shows 45 and is capped at
        // 60. Counting down, 60 000 - 45 400 = 14 600 ms shows 15; 59 500 ms elapsed counting up
        // already rounds to 60.
        long newSeconds = Math.round((!countDown ? Math.min(now - baseTime, maxTime * 1000) : Math.max(maxTime * 1000 - (now - baseTime), 0)) / 1000f);

        // The listener hears of the finish before stop() ends the ticking; the text then takes the
        // done colour.
        if (newSeconds == (!countDown ? maxTime : 0)) {
            notifyFinished();
            stop();
            this.setTextColor(doneColor);
        } else {
            this.setTextColor(runningColor);
        }

        final String text = DateUtils.formatElapsedTime(timeBuilder, newSeconds);

        String mDisplayText;
        if (format != null) {
            Locale loc = Locale.getDefault();
            // The formatter is rebuilt when the default locale changes.
            if (formatter == null || !loc.equals(locale)) {
                locale = loc;
                formatter = new Formatter(formatBuilder, loc);
            }
            formatBuilder.setLength(0);
            formatArgs[0] = text;
            try {
                formatter.format(format, formatArgs);
                mDisplayText = formatBuilder.toString();
            } catch (IllegalFormatException ex) {
                // Logged only once per view; the bare time is shown instead.
                if (!formatErrorLogged) {
                    Log.w("Chronometer", "Illegal format string: " + format);
                    formatErrorLogged = true;
                }
                mDisplayText = text;
            }
        } else {
            mDisplayText = text;
        }

        setText(mDisplayText);
    }

    private void updateRunState() {
        // Ticks only while started and the window is visible; baseTime is not moved, so the
        // display jumps on resume.
        final boolean running = windowVisible && started;
        if (running != this.running) {
            this.running = running;
            if (running) {
                // With nothing elapsed yet, the base time is shown: 00:00 counting up, the maximum
                // counting down.
                updateDisplay(elapsedMillis == 0 ? baseTime : SystemClock.elapsedRealtime());
                // Starting counts one second at once. After three more handler ticks elapsedMillis
                // is 4000.
                if (this.running) {
                    advanceTick();
                    tickHandler.sendMessageDelayed(Message.obtain(tickHandler, 2), 1000);
                }
            } else {
                tickHandler.removeMessages(2);
            }
        }
    }

    void advanceTick() {
        if (tickListener != null) {
            elapsedMillis += 1000;
            tickListener.onChronometerTick(this);
        }
    }

    // notifies the listener that the time is up
    void notifyFinished() {
        if (tickListener != null) {
            tickListener.onChronometerFinished(this);
        }
    }

    public void setMaxTime(long seconds) {
        maxTime = seconds;
    }

    public void setCountDirection(boolean direction) {
        countDown = direction;
    }

    public void setTextDoneColor(int color) {
        doneColor = color;
    }


    /**
     * Returns the elapsed time in seconds, capped at the maximum time.
     */
    public int getCurrentOffsetTime() {
        // The cast applies before the division, so 45 999 ms gives 45.
        return (int) Math.min(elapsedMillis, maxTime * 1000) / 1000;
    }


    public String getFormattedTime(int currentOffset, int maxTime) {
        if (countDown) {
            // Turns an offset into remaining time: offset 20 with max 60 shows 00:40.
            currentOffset = maxTime - currentOffset;
        }
        return DateUtils.formatElapsedTime(timeBuilder, currentOffset);
    }

    /**
     * Sets the elapsed time as minutes and seconds.
     * @param minutesText minutes
     * @param secondsText seconds, below 60
     */
    public void setElapsedTime(String minutesText, String secondsText) {
        // Text that does not parse counts as 0; seconds of 60 or more throw after both fields are
        // read.
        int minutes = 0;
        try {
            minutes = Integer.parseInt(minutesText);
        } catch (NumberFormatException nfe) {
            if( Config.DTAP != Config.Dtap.PRODUCTION ) { nfe.printStackTrace(); }
        }

        int seconds = 0;
        try {
            seconds = Integer.parseInt(secondsText);
        } catch (NumberFormatException nfe) {
            if( Config.DTAP != Config.Dtap.PRODUCTION ) { nfe.printStackTrace(); }
        }

        if (seconds >= 60)
            throw new NumberFormatException();

        int time = (minutes * 60) + seconds;

        // Counting down, the entered value is remaining time: max 2700 s and 40:00 (2400 s) give
        // 300 000 ms elapsed. Counting up it is capped: 50:00 gives 2 700 000 ms.
        if (countDown)
            elapsedMillis = (Math.max(maxTime - time, 0) * 1000);
        else
            elapsedMillis = (Math.min(maxTime, time) * 1000);
    }

    public void addElapsedTime(int delta) {
        // Delta is in milliseconds and is not capped at the maximum.
        elapsedMillis = (elapsedMillis + delta);
    }

    public int getRemainingTime() {
        // In seconds, from elapsedMillis: max 60 and 45 500 ms give 15. It goes negative once
        // elapsed passes the maximum.
        return (int) (maxTime- (elapsedMillis / 1000));
    }
}
