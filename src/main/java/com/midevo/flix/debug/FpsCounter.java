/*
 * Measures and shows the frame rate of a view that calls showFps once per drawn frame. FpsCounter
 * passes each call to a FrameCounter and tracks the shortest and longest frame time. When the
 * counter's running time reaches mInterval milliseconds, it builds a summary line, optionally logs
 * it, resets min and max, and restarts the counter. Between intervals the cached summary is
 * redrawn on the canvas with a live total frame count. Paint, colour and dirty region are static
 * in ScreenOutput, so all counters share them.
 */
package com.midevo.flix.debug;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

public class FpsCounter {
    private boolean mScreenOutput;
    private boolean mLogOutput;
    private long mInterval;
    /**
     * -1 means no frame time has been recorded yet in the current interval.
     */
    private long mMinFrameTime, mMaxFrameTime;
    private StringBuilder mFpsText = new StringBuilder();
    /**
     * Length of the summary before its Total part; screen output truncates back to it each frame,
     * so only the total changes between intervals.
     */
    private int mStringLength;
    /**
     * 1 invalidates the text region every frame, 2 invalidates it once per interval with a colour
     * flip; any other value leaves redrawing to the view.
     */
    private int mScreenOutputInvalidateStrategy;
    private View mView;
    private FrameCounter mFrameCounter = new FrameCounter();

    public void pause() {
        mFrameCounter.pause();
    }

    public void resume() {
        mFrameCounter.resume();
    }

    public boolean isPaused() {
        return mFrameCounter.isPaused();
    }

    /**
     * While paused, only the total frame count advances, so paused frames stay out of the interval
     * summary. count adds nothing until the counter has been started at an interval boundary.
     */
    public void showFps(Canvas canvas) {
        if (mFrameCounter.isPaused()) {
            mFrameCounter.countOnlyTotal();
        } else {
            mFrameCounter.count();

            // ---- Measure frame time ----

            long frameTime = mFrameCounter.getFrameTime();
            if (frameTime != -1) {
                if (mMinFrameTime == -1 || frameTime < mMinFrameTime) {
                    mMinFrameTime = frameTime;
                }
                if (mMaxFrameTime == -1 || frameTime > mMaxFrameTime) {
                    mMaxFrameTime = frameTime;
                }
            }

            // ---- Interval done? ----

            if (mFrameCounter.getRunningTime() >= mInterval) {

                // stop has no effect if the counter never ran; start below then begins a measured
                // interval.
                mFrameCounter.stop();

                // ---- Create output text ----

                mFpsText.setLength(0);
                mFpsText.append("FPS: ");
                // Converts the interval from ms to ns; the rate uses the nominal interval, not the
                // measured time. For example, 58 frame gaps over a 1000 ms interval give 58.0.
                mFpsText.append(format(mFrameCounter.getFramesPerSecond(mInterval * (long)1e6)));
                mFpsText.append("  (min: ").append(mMinFrameTime).append("ms");
                mFpsText.append("  max: ").append(mMaxFrameTime).append("ms)");
                mFpsText.append("  Frames: ").append(mFrameCounter.getFrameCount()).append(" / ")
                        .append(format(mInterval / 16.66666f));
                mStringLength = mFpsText.length();
                mFpsText.append("  Total: ").append(mFrameCounter.getTotalFrameCount());

                // ---- Logcat ----

                if (mLogOutput) {
                    FpsCounter.FrameCounter.LogOutput.draw(mFpsText);
                }

                //---- Screen - invalidation strategy for change of color per interval ----

                if (mScreenOutput && mScreenOutputInvalidateStrategy == 2) {
                    // Flips between two greens so each new interval is visible on screen; a colour
                    // set to any other value stops the flipping.
                    if (FpsCounter.FrameCounter.ScreenOutput.getTextColor() == 0xff7fff7f) {
                        FpsCounter.FrameCounter.ScreenOutput.setTextColor(0xffbfffbf);
                    } else if (FpsCounter.FrameCounter.ScreenOutput.getTextColor() == 0xffbfffbf) {
                        FpsCounter.FrameCounter.ScreenOutput.setTextColor(0xff7fff7f);
                    }
                    mView.invalidate(FpsCounter.FrameCounter.ScreenOutput.getDirtyRegion());
                }

                // ---- Prepare for a new interval ----

                mMinFrameTime = -1;
                mMaxFrameTime = -1;
                mFrameCounter.start();
            }
        }

        // ---- Screen ----

        if (mScreenOutput) {
            // Cuts off the previous Total part and appends the current total; before the first
            // summary mStringLength is 0, so only 'Total: n' is drawn.
            mFpsText.setLength(mStringLength);
            if (mStringLength != 0) {
                mFpsText.append("  ");
            }
            mFpsText.append("Total: ").append(mFrameCounter.getTotalFrameCount());

            FpsCounter.FrameCounter.ScreenOutput.draw(canvas, mFpsText);

            // Invalidation strategy for redrawing on every frame
            if (mScreenOutputInvalidateStrategy == 1) {
                // mView must be set when strategy 1 or 2 is used, since it is invalidated here and
                // at the interval end.
                mView.invalidate(FpsCounter.FrameCounter.ScreenOutput.getDirtyRegion());
            }
        }
    }

    /**
     * Rounds to two decimals: 59.876 becomes 5987.6, rounds to 5988 and yields 59.88.
     */
    private float format(float value) {
        return (float)Math.round(value * 100f) / 100.0f;
    }

    /**
     * Times an interval in nanoseconds with paused spans removed. mFrameCount counts gaps between
     * frames, so the first count after reset only records the start time. mTotalFrameCount counts
     * every call and is never reset.
     */
    public static class FrameCounter {

        private long mStartTime;
        private long mEndTime; // Only used when stopped.
        private long mPauseDuration;
        private long mLastFrameTime;
        private long mFrameDuration;
        private long mPauseTime;
        private long mFramePauseDuration;
        private int mFrameCount;
        private int mTotalFrameCount;
        private boolean mRunning;
        private boolean mPaused;

        public void start() {
            if (!mRunning) {
                mRunning = true;
                mEndTime = 0;
                reset();
            }
        }

        public void stop() {
            if (mRunning) {
                // Resuming first adds an open pause into mPauseDuration before the end time is
                // fixed, so paused time is not counted as running time.
                resume();
                mEndTime = System.nanoTime() - mPauseDuration;
                mRunning = false;
            }
        }

        public void pause() {
            if (!mPaused && mRunning) {
                mPaused = true;
                mPauseTime = System.nanoTime();
            }
        }

        public void resume() {
            if (mPaused) {
                mPaused = false;
                // Pause time inside the current frame gap, subtracted from the next frame's
                // duration: frames at 0 and 120 ms with a pause from 5 to 105 ms give 20 ms.
                mFramePauseDuration = System.nanoTime() - mPauseTime;
                mPauseDuration += mFramePauseDuration;
            }
        }

        /**
         * Leaves mTotalFrameCount and mStartTime untouched; the next count sets a new start time.
         */
        public void reset() {
            mPaused = false;
            mLastFrameTime = -1;
            mFrameCount = 0;
            mPauseDuration = 0;
            mFramePauseDuration = 0;
        }

        public void count() {
            if (mRunning) {
                long now = System.nanoTime();

                if (mLastFrameTime == -1) {
                    mStartTime = now;
                    mFrameDuration = -1;
                } else {
                    mFrameCount++;
                    mFrameDuration = now - mLastFrameTime - mFramePauseDuration;
                    mFramePauseDuration = 0;
                }

                mLastFrameTime = now;
                mTotalFrameCount++;
            }
        }

        public void countOnlyTotal() {
            mTotalFrameCount++;
        }

        public boolean isPaused() {
            return mPaused;
        }

        public int getFrameCount() {
            return mFrameCount;
        }

        public long getFrameTime() {
            // Truncates to whole milliseconds, so 16.9 ms reads as 16; -1 means no duration yet.
            return (mFrameDuration > 0 ? (mFrameDuration / (long)1e6) : -1);
        }

        public int getTotalFrameCount() {
            return mTotalFrameCount;
        }

        public long getRunningTime() {
            // An mEndTime of 0 marks a running counter, measured up to now. A pause still in
            // progress is not subtracted until resume adds it to mPauseDuration.
            return (((mEndTime == 0 ? System.nanoTime() - mPauseDuration : mEndTime) - mStartTime) / (long)1e6);
        }

        public float getFramesPerSecond(long timeSpan) {
            return (float)((1e9 * this.mFrameCount) / timeSpan);
        }

        public static class LogOutput {
            public static void draw(CharSequence text) {
                Log.i("FPS", text.toString());
            }
        }

        public static class ScreenOutput {
            private static int sX = 0;
            private static int sY = 0;
            private static Paint sTextPaint = new Paint();
            private static int sTextColor = 0xff7fff7f;

            static {
                sTextPaint.setTextSize(26f);
                sTextPaint.setAntiAlias(true);
            }

            public static void setTextColor(int color) {
                sTextColor = color;
            }

            public static int getTextColor() {
                return sTextColor;
            }

            private static Rect sDirtyRegion = new Rect();

            public static Rect getDirtyRegion() {
                return sDirtyRegion;
            }

            public static void draw(Canvas canvas, CharSequence text) {
                // Line height from the font metrics; the baseline sits this far below sY, so the
                // text starts near sY.
                float w = sTextPaint.descent() - sTextPaint.ascent();

                // Draws the text in black, then again in sTextColor at the same position.
                sTextPaint.setColor(0xff000000);
                canvas.drawText(text, 0, text.length(), sX, sY + w, sTextPaint);

                sTextPaint.setColor(sTextColor);
                canvas.drawText(text, 0, text.length(), sX, sY + w, sTextPaint);

                // Calculate invalidation region.

                int h = (int)w + 2;
                // The dirty region runs from the text origin to the canvas's right edge and is one
                // line height plus two pixels tall; showFps invalidates it.
                sDirtyRegion.set(sX, sY, canvas.getWidth(), sY + h);
            }
        }
    }
}
