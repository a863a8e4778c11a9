package com.midevo.home.desktop;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.util.Pools;
import android.util.Log;

/**
 * Class for abstracting wallpaper operations onto a background thread.
 * <p>
 * This class provides asynchronous methods for the following operations:
 * <ul>
 * <li>
 * Sending command through {@link WallpaperManager#sendWallpaperCommand(IBinder, String, int, int,
 * int, Bundle)} </li>
 * <li>
 * Setting wallpaper offsets through {@link WallpaperManager#setWallpaperOffsets(IBinder, float,
 * float)} </li>
 * <li>
 * Setting wallpaper offset steps through {@link WallpaperManager#setWallpaperOffsetSteps(float,
 * float)} </li>
 * <li>
 * Suggesting wallpaper desired size through {@link WallpaperManager#suggestDesiredDimensions(int,
 * int)} </li>
 * </ul>
 * <p>
 * Usage:
 * <pre>
 * {@code
 * WallpaperWorker worker = WallpaperWorker.getInstance(context);
 * worker.setOffsetsAsync(token, xOffset, yOffset);
 * }
 * </pre>
 *
 * @see WallpaperManager
 */
public class WallpaperWorker {
    private static final String TAG = WallpaperWorker.class.getSimpleName();

    /**
     * Handler messages
     */
    private static final int MESSAGE_SET_OFFSET = 1;
    private static final int MESSAGE_SET_OFFSET_STEP = 2;
    private static final int MESSAGE_SEND_COMMAND = 3;
    private static final int MESSAGE_SUGGEST_DESIRED_DIMENSIONS = 4;

    /**
     * Singleton, only keeping one instance.
     */
    private static WallpaperWorker sWallpaperWorker = null;

    /**
     * Asynchronous task related resources.
     */
    private final HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Wallpaper resources.
     */
    private final WallpaperManager mWallpaperManager;

    /**
     * Parameter objects for asynchronous tasks.
     */
    private final OffsetAsyncParamsPool mOffsetAsyncParamsPool;

    /**
     * Returns a singleton instance of the WallpaperWorker.
     */
    public static WallpaperWorker getInstance(Context context) {
        // Not synchronized, so it must be called from one thread only; two racing threads could
        // each create a worker and its own background thread.
        if (sWallpaperWorker == null) {
            sWallpaperWorker = new WallpaperWorker(context);
        }
        return sWallpaperWorker;
    }

    /**
     * The background thread starts here and is never quit, so it lives as long as the process.
     */
    private WallpaperWorker(Context context) {
        mWallpaperManager = WallpaperManager.getInstance(context);
        mOffsetAsyncParamsPool = new OffsetAsyncParamsPool();
        mHandlerThread = new HandlerThread("WallpaperWorker", Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
    }

    /**
     * getLooper blocks until the started thread has a looper, which is why the handler is built on
     * first use rather than in the constructor.
     */
    private Handler lazilyInitializeHandler() {
        if (mHandler == null) {
            mHandler = new WallpaperHandler(mHandlerThread.getLooper());
        }
        return mHandler;
    }

    /**
     * Asynchronous wrapper for the wallpaper offset setting.
     * <p>
     * Results may not be immediately available.
     *
     * @param winToken the wallpaper window token
     * @param xOffset the x-position of the offset
     * @param yOffset the y-position of the offset
     */
    public void setOffsetsAsync(IBinder winToken, float xOffset, float yOffset) {
        // A null token is ignored silently, so nothing is queued when there is no window.
        if (winToken != null) {
            Handler handler = lazilyInitializeHandler();
            // Pooled to avoid an allocation per offset update; handleSetOffset returns the object
            // to the pool once it has been applied.
            OffsetAsyncParams setOffsetParams = mOffsetAsyncParamsPool.obtain();
            setOffsetParams.setValues(winToken, xOffset, yOffset);
            Message msg = handler.obtainMessage(MESSAGE_SET_OFFSET, setOffsetParams);
            handler.sendMessage(msg);
        }
    }

    /**
     * Asynchronous wrapper for the wallpaper offset step setting.
     * <p>
     * Results may not be immediately available.
     *
     * @param xStep the x-max offset, if the grid would be seen as a coordinate system in [0,1]
     * @param yStep the y-max offset, if the grid would be seen as a coordinate system in [0,1]
     */
    public void setOffsetStepsAsync(float xStep, float yStep) {
        Handler handler = lazilyInitializeHandler();
        Message msg = handler.obtainMessage(MESSAGE_SET_OFFSET_STEP,
                new OffsetStepsAsyncParams(xStep, yStep));
        handler.sendMessage(msg);
    }

    /**
     * Asynchronous wrapper for the wallpaper command sending.
     * <p>
     * Results may not be immediately available.
     *
     * @param winToken the wallpaper window token
     * @param action the command name
     * @param x first argument
     * @param y second argument
     * @param z third argument
     * @param extras other command arguments
     */
    public void sendCommandAsync(IBinder winToken, String action, int x, int y, int z,
            Bundle extras) {
        if (winToken != null) {
            Handler handler = lazilyInitializeHandler();
            Message msg = handler.obtainMessage(MESSAGE_SEND_COMMAND,
                    new CommandAsyncParams(winToken, action, x, y, z, extras));
            handler.sendMessage(msg);
        }
    }

    /**
     * Asynchronous wrapper for the wallpaper suggest desired dimension.
     * <p>
     * Results may not be immediately available.
     *
     * @param width the desired width of the wallpaper
     * @param height the desired height of the wallpaper
     */
    public void suggestDesiredDimensionsAsync(final int width, final int height) {
        Handler handler = lazilyInitializeHandler();
        // Width and height travel in arg1 and arg2, so no parameter object is needed.
        Message msg = handler.obtainMessage(MESSAGE_SUGGEST_DESIRED_DIMENSIONS, width, height);
        handler.sendMessage(msg);
    }

    /**
     * Guards the casts in the handlers; a wrong object type fails with IllegalArgumentException on
     * the worker thread.
     */
    private void checkMessageParameter(Object parameter, Class<?> expectedClass)
            throws IllegalArgumentException {
        if (!expectedClass.isInstance(parameter)) {
            throw new IllegalArgumentException("Message parameter was not of expected class:"
                    + expectedClass);
        }
    }

    private void handleSetOffset(Object parameters) {
        checkMessageParameter(parameters, OffsetAsyncParams.class);

        OffsetAsyncParams setOffsetParams = (OffsetAsyncParams) parameters;

        // IllegalArgumentException is logged rather than rethrown so that one bad call does not
        // kill the worker thread.
        try {
            mWallpaperManager.setWallpaperOffsets(setOffsetParams.winToken,
                    setOffsetParams.xOffset, setOffsetParams.yOffset);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "IllegalArgumentException " + e.getMessage());
        }

        // Released only after the call, since the same object may be handed out again to the next
        // setOffsetsAsync.
        mOffsetAsyncParamsPool.release(setOffsetParams);
    }

    private void handleSetOffsetStep(Object parameters) {
        checkMessageParameter(parameters, OffsetStepsAsyncParams.class);

        OffsetStepsAsyncParams setOffsetStepsParams = (OffsetStepsAsyncParams) parameters;
        mWallpaperManager.setWallpaperOffsetSteps(setOffsetStepsParams.xStep,
                setOffsetStepsParams.yStep);
    }

    private void handleCommand(Object parameters) {
        checkMessageParameter(parameters, CommandAsyncParams.class);

        CommandAsyncParams commandParams = (CommandAsyncParams) parameters;

        try {
            mWallpaperManager.sendWallpaperCommand(commandParams.winToken, commandParams.action,
                    commandParams.x, commandParams.y, commandParams.z, commandParams.extras);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "IllegalArgumentException " + e.getMessage());
        }
    }

    /**
     * Skips the call when the size already matches the current desired minimum.
     */
    private void handleSuggestDesiredDimensions(int width, int height) {
        int desiredMinimumWidth = mWallpaperManager.getDesiredMinimumWidth();
        int desiredMinimumHeight = mWallpaperManager.getDesiredMinimumHeight();

        if (width != desiredMinimumWidth || height != desiredMinimumHeight) {
            mWallpaperManager.suggestDesiredDimensions(width, height);
        }
    }

    /**
     * Helper class that holds the 'set offsets' parameters
     */
    private static class OffsetAsyncParams {
        /**
         * Fields are mutable so pooled instances can be refilled by setValues.
         */
        public IBinder winToken;
        public float xOffset;
        public float yOffset;

        public void setValues(IBinder token, float xOff, float yOff) {
            winToken = token;
            xOffset = xOff;
            yOffset = yOff;
        }
    }

    /**
     * Helper class that holds the 'set offset steps' parameters
     */
    private static class OffsetStepsAsyncParams {
        public final float xStep;
        public final float yStep;

        public OffsetStepsAsyncParams(float x, float y) {
            xStep = x;
            yStep = y;
        }
    }

    /**
     * Helper class that holds the 'send command' parameters
     */
    private static class CommandAsyncParams {
        public final IBinder winToken;
        public final Bundle extras;
        public final String action;
        public final int x;
        public final int y;
        public final int z;

        public CommandAsyncParams(IBinder token, String commandAction, int commandX, int commandY,
                int commandZ, Bundle commandExtras) {
            winToken = token;
            action = commandAction;
            x = commandX;
            y = commandY;
            z = commandZ;
            extras = commandExtras;
        }
    }

    /**
     * Object pool for OffsetAsyncParams.
     */
    private static class OffsetAsyncParamsPool {
        /**
         * Keeps at most 15 idle instances; releases past that are dropped and obtain allocates new
         * ones when empty. Synchronized because obtain runs on the caller thread and release on
         * the worker thread.
         */
        private final Pools.SynchronizedPool<OffsetAsyncParams> mOffsetAsyncParamsPool =
                new Pools.SynchronizedPool<OffsetAsyncParams>(15);

        public OffsetAsyncParams obtain() {
            OffsetAsyncParams instance = mOffsetAsyncParamsPool.acquire();
            return instance != null ? instance : new OffsetAsyncParams();
        }

        public void release(OffsetAsyncParams paramsToRelease) {
            mOffsetAsyncParamsPool.release(paramsToRelease);
        }
    }

    /**
     * Wallpaper async handler for work on message loop.
     */
    private class WallpaperHandler extends Handler {
        public WallpaperHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages run one at a time in send order on the worker thread.
            switch (msg.what) {
                case MESSAGE_SET_OFFSET:
                    handleSetOffset(msg.obj);
                    break;
                case MESSAGE_SET_OFFSET_STEP:
                    handleSetOffsetStep(msg.obj);
                    break;
                case MESSAGE_SEND_COMMAND:
                    handleCommand(msg.obj);
                    break;
                case MESSAGE_SUGGEST_DESIRED_DIMENSIONS:
                    handleSuggestDesiredDimensions(msg.arg1, msg.arg2);
                    break;
                default:
                    Log.e(TAG, "Unknown message sent:" + msg);
            }
        }
    }
}
