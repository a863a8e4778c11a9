/*
 * Reports misuse of the library at run time. Each nested group holds static per-warning disable
 * flags and a group-wide sDisableAll. A warning method fires only when its own flag, its group
 * flag and the global sEnabled all allow it. It then builds a message, usually ending with the
 * component's ancestor chain from getAncestryTree, and passes it to usageWarn. usageWarn names the
 * reporting method from the stack, then applies each enabled penalty in turn: a rate-limited
 * Logx.Short log with a trimmed stack trace, a rate-limited toast that needs a Context from
 * setPenaltyToast, and finally an exception.
 */
package com.midevo.flix.debug;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Toast;

import com.midevo.flix.components.Component;

import java.lang.ref.WeakReference;

/**
 * Class for displaying warnings of wrong usage in Flix.
 * <p>
 * This class uses {@link Logx} and {@link Toast} for displaying warnings. Warnings can be enabled/
 * disabled independently for each type.
 *
 */
public class FlixUsageWarnings {

    /**
     * Master switch, checked by every warning method before any message is built; clearing it
     * silences all groups whatever their own flags say.
     */
    static boolean sEnabled = true;

    /**
     * Penalties are independent: log and toast are each throttled by their own interval, while the
     * death penalty throws on every warning that gets through, after the log and toast steps have
     * run.
     */
    static boolean sPenaltyLog = true;
    static boolean sPenaltyToast = false;
    static boolean sPenaltyDeath = false;

    /**
     * When true, each warning method except illegalValue sets its own disable flag as it fires, so
     * that warning is reported at most once.
     */
    static boolean sNotifyOnlyOnce = false;
    static boolean sShowAncestors = true;
    /**
     * Number of trigger frames printed under a logged warning; a negative value prints the whole
     * remaining stack. With 12 and a 30-frame stack, frames 2 through 13 are printed.
     */
    static int sStackTraceLength = 12;

    /**
     * Minimum gap in uptime milliseconds between two logged warnings.
     */
    static int sPenaltyLogInterval = 4000;
    /**
     * Starts at -2^62 so that time > last + interval holds for the first warning, while the sum
     * stays far from long overflow.
     */
    static long sPenaltyLogLastTime = -(1 << 30) * (1L << 32);

    /**
     * Same scheme as the log fields, kept separate so toasts and log entries are throttled
     * independently.
     */
    static int sPenaltyToastInterval = 4000;
    static long sPenaltyToastLastTime = -(1 << 30) * (1L << 32);
    /**
     * Held weakly so keeping the Context here does not stop it from being garbage collected; once
     * it is collected, toasts are skipped.
     */
    static WeakReference<Context> sWeakContext;


    /**
     * Enable or disable usage warnings globally.
     *
     * @param enabled
     */
    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    /**
     * Enables or disables toasts and sets their minimum gap in milliseconds. A null context clears
     * the stored reference, which suppresses toasts even when penaltyToast is true. Because only a
     * weak reference is kept, the caller must keep the context alive elsewhere.
     */
    public static void setPenaltyToast(boolean penaltyToast, int interval, Context context) {
        FlixUsageWarnings.sPenaltyToast = penaltyToast;
        FlixUsageWarnings.sPenaltyToastInterval = interval;
        FlixUsageWarnings.sWeakContext = (context != null ? new WeakReference<Context>(context) : null);
    }

    /**
     * Must be called directly from a warning method. Frame 0 is usageWarn itself and frame 1 is
     * its caller, whose class and method head the report. Frames from index 2 on are the code that
     * triggered the warning. The format goes through String.format with args, so any % in it is
     * read as a format specifier.
     */
    public static void usageWarn(String format, Object... args) {
        StackTraceElement[] ste = new Throwable().getStackTrace();

        // Strips the package and turns nested-class separators into dots, e.g.
        // com.midevo.flix.debug.FlixUsageWarnings$SceneWarnings becomes
        // FlixUsageWarnings.SceneWarnings.
        String className = ste[1].getClassName();
        int ix = className.lastIndexOf('.');
        if (ix != -1) {
            className = className.substring(ix + 1);
        }
        className = className.replace('$', '.');
        String methodName = ste[1].getMethodName();

        long time = SystemClock.uptimeMillis();

        // A warning inside the interval is dropped from the log, not deferred. With interval 4000
        // and a log at 10000 ms, a warning at 14000 is still skipped because the check is strict;
        // one at 14001 is logged.
        if (sPenaltyLog && time > sPenaltyLogLastTime + sPenaltyLogInterval) {
            Logx.Short.d("Usage warning: " + className + "." + methodName + "()");

            // Indents every continuation line of the message by four spaces, matching the
            // four-space prefix of its first line.
            String msg = String.format(format.replace("\n", "\n    "), args);
            Logx.Short.d("    " + msg);

            int nbrLines;
            // The +2 covers the two skipped frames, so sStackTraceLength counts only printed
            // frames; Math.min guards against a shorter stack.
            if (sStackTraceLength < 0) {
                nbrLines = ste.length;
            } else {
                nbrLines = Math.min(sStackTraceLength + 2, ste.length);
            }

            for (int i = 2; i < nbrLines; i++) {
                Logx.Short.d("     at " + ste[i].toString());
            }
            Logx.Short.d();

            // Updated only when something was logged, so suppressed warnings do not extend the
            // quiet period.
            sPenaltyLogLastTime = time;
        }

        if (sPenaltyToast && time > sPenaltyToastLastTime + sPenaltyToastInterval) {
            // With no context set, or a collected one, nothing is shown and the toast timestamp
            // stays unchanged, so the next warning tries again.
            Context context = sWeakContext != null ? sWeakContext.get() : null;
            if (context != null) {
                // Drops the outer class for the shorter toast text, e.g.
                // FlixUsageWarnings.SceneWarnings becomes SceneWarnings; with no dot, indexOf
                // gives -1 and the whole name is kept.
                ix = className.indexOf('.');
                String shortClassName = className.substring(ix + 1);

                String msg = "Usage warning: " + shortClassName + "." + methodName + "()";
                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                toast.show();

                sPenaltyToastLastTime = time;
            }
        }

        // Not throttled: every warning that passes its flags throws here after logging and
        // toasting, so the exception reaches the code that called the warning method.
        if (sPenaltyDeath) {
            throw new RuntimeException("Usage warning: " + className + "." + methodName + "()");
        }
    }

    /**
     * Lists the component, then each ancestor on its own line after a 13-space margin, each level
     * indented two more spaces. For C under P under R the lines are 'Component: C', P after 13
     * spaces, then R after 15. When sShowAncestors is true the component must be non-null, since
     * its parent is read.
     */
    protected static String getAncestryTree(Component component) {
        if (!sShowAncestors) {
            return "Component: " + component + "\n";
        }

        // First pass only counts ancestors, so the printing loop below runs exactly that many
        // times.
        Component ancestor = component.getParent();
        int nbrAncestors = 0;
        while (ancestor != null) {
            ancestor = ancestor.getParent();
            nbrAncestors++;
        }

        StringBuilder sb = new StringBuilder();

        sb.append("Component: ").append(component).append('\n');

        int indent = 0;
        ancestor = component.getParent();
        while (indent < nbrAncestors) {
            for (int i = 0; i < indent; i++) {
                sb.append("  ");
            }
            sb.append("             ").append(ancestor).append('\n');
            ancestor = ancestor.getParent();
            indent++;
        }

        return sb.toString();
    }

    /**
     * Warnings raised by component code. Only drawNull and notPreparedForDrawing can be switched
     * off from outside, through the disable methods here.
     */
    public static class ComponentWarnings {
        private static boolean sDisableAll;
        private static boolean sDisableBackgroundAlphaColorZero;
        private static boolean sDisableIllegalValue;
        private static boolean sDisableDrawNull;
        private static boolean sDisableNotPreparedForDrawing;
        private static boolean sDisableClippingNotSupportedIn3d;
        private static boolean sDisableScalingChildrenNotSupportedIn3d;
        private static boolean sDisableProjectionShouldBe3d;

        public static void disableDrawNull() {
            ComponentWarnings.sDisableDrawNull = true;
        }

        public static void disableNotPreparedForDrawing() {
            ComponentWarnings.sDisableNotPreparedForDrawing = true;
        }

        /**
         * Values beyond plus or minus ten million, and NaN, are reported; infinities count as
         * beyond the limit. So 2.5e7 or -1e8 trigger illegalValue, while exactly 1e7 does not.
         */
        public static void assertLegalValue(Component component, float f) {
            boolean illegal = f > 10000000.0f || f < -10000000.0f
                    || Float.isNaN(f);
            if (illegal) {
                illegalValue(component, f);
            }
        }

        public static void assertLegalValues(Component component, float f1, float f2) {
            assertLegalValue(component, f1);
            assertLegalValue(component, f2);
        }

        public static void assertLegalValues(Component component, float f1, float f2, float f3) {
            assertLegalValue(component, f1);
            assertLegalValue(component, f2);
            assertLegalValue(component, f3);
        }

        public static void assertLegalValues(Component component, float f1, float f2, float f3,
                float f4) {
            assertLegalValue(component, f1);
            assertLegalValue(component, f2);
            assertLegalValue(component, f3);
            assertLegalValue(component, f4);
        }

        /**
         * This warning never sets its own disable flag under sNotifyOnlyOnce, so it can repeat,
         * limited only by the penalty intervals. The offending value fills the %s after the
         * ancestry tree is appended.
         */
        public static void illegalValue(Component component, float f) {
            if (!sDisableIllegalValue && !sDisableAll && FlixUsageWarnings.sEnabled) {
                String format = "A component has set an illegal value '%s'.\n"
                        + "Components may be drawn in unexpected places, or drawing could\n"
                        + "stop completely due to Canvas transforms failing, and not being\n"
                        + "able to recover.\n";
                String msg = format + FlixUsageWarnings.getAncestryTree(component);
                FlixUsageWarnings.usageWarn(msg, f);
            }
        }

        /**
         * The colour fills the %08X placeholder, so 0x00FF0000 is shown with its zero alpha byte
         * visible.
         */
        public static void backgroundColorAlphaZero(Component component, int value) {
            if (!sDisableBackgroundAlphaColorZero && !sDisableAll && FlixUsageWarnings.sEnabled) {
                if (FlixUsageWarnings.sNotifyOnlyOnce) {
                    sDisableBackgroundAlphaColorZero = true;
                }

                String format = "Component background color '0x%08X' was set, with zero alpha.\n"
                        + "It will not be rendered. Don't forget to include the alpha\n"
                        + "component in 0xAARRGGBB when setting a background color.\n";
                String msg = format + FlixUsageWarnings.getAncestryTree(component);
                FlixUsageWarnings.usageWarn(msg, value);
            }
        }

        /**
         * The message takes no arguments. The disable flag is set before usageWarn runs, so under
         * sNotifyOnlyOnce the warning stays off even when the death penalty throws.
         */
        public static void clippingNotSupportedIn3d(Component component) {
            if (!sDisableClippingNotSupportedIn3d && !sDisableAll && FlixUsageWarnings.sEnabled) {
                if (FlixUsageWarnings.sNotifyOnlyOnce) {
                    sDisableClippingNotSupportedIn3d = true;
                }
                String msg = "Clipping is enabled for this component, and it's currently drawn\n"
                        + "in 3D, either because an ancestor or itself has enabled\n"
                        + "PROJECTION_3D. Clipping in 3D is not supported. But there is a\n"
                        + "workaround if an ancestor has enabled 3D projection. Set the\n"
                        + "projection of this component or its parent to PROJECTION_2D.\n"
                        + "This allows clipping to work correctly, even if we are rotated\n"
                        + "in 3D.\n";
                msg += FlixUsageWarnings.getAncestryTree(component);
                FlixUsageWarnings.usageWarn(msg);
            }
        }

        public static void scalingChildrenNotSupportedIn3d(Component component) {
            if (!sDisableScalingChildrenNotSupportedIn3d && !sDisableAll
                    && FlixUsageWarnings.sEnabled) {
                if (FlixUsageWarnings.sNotifyOnlyOnce) {
                    sDisableScalingChildrenNotSupportedIn3d = true;
                }
                String msg = "Scaling is enabled for this component and its children. It's\n"
                        + "currently drawn in 3D, either because an ancestor or itself has\n"
                        + "enabled PROJECTION_3D. Scaling cannot be propagated to children\n"
                        + "when 3D projection is enabled, so this component's children will\n"
                        + "not be automatically scaled with this component.\n";
                msg += FlixUsageWarnings.getAncestryTree(component);
                FlixUsageWarnings.usageWarn(msg);
            }
        }

        public static void projectionShouldBe3d(Component component) {
            if (!sDisableProjectionShouldBe3d && !sDisableAll && FlixUsageWarnings.sEnabled) {
                if (FlixUsageWarnings.sNotifyOnlyOnce) {
                    sDisableProjectionShouldBe3d = true;
                }
                String msg = "This component is moved or rotated in 3D (moved in Z or rotated\n"
                        + "around X or Y axes), but it is currently drawn in 2D. Set this\n"
                        + "component's or an ancestor's projection to PROJECTION_3D in order\n"
                        + "to see the effects of 3D transformations on the component.\n";
                msg += FlixUsageWarnings.getAncestryTree(component);
                FlixUsageWarnings.usageWarn(msg);
            }
        }

        public static void drawNull(Component component) {
            if (!sDisableDrawNull && !sDisableAll && FlixUsageWarnings.sEnabled) {
                if (FlixUsageWarnings.sNotifyOnlyOnce) {
                    sDisableDrawNull = true;
                }

                String format =
                        "Component was drawn, but it's invisible because it doesn't have\n"
                                + "any data to draw (i.e. a bitmap or text was null or had no size).\n"
                                + "It is bad practice to have a component which is visible but has\n"
                                + "no data, and it may impact performance.\n";
                String msg = format + FlixUsageWarnings.getAncestryTree(component);
                FlixUsageWarnings.usageWarn(msg);
            }
        }

        public static void notPreparedForDrawing(Component component) {
            if (!sDisableNotPreparedForDrawing && !sDisableAll && FlixUsageWarnings.sEnabled) {
                if (FlixUsageWarnings.sNotifyOnlyOnce) {
                    sDisableNotPreparedForDrawing = true;
                }

                String format = "Component is trying to do an operation that requires it to be\n"
                        + "prepared for drawing, but it's not. The operation may have been\n"
                        + "called on the wrong component, or the component actually needs to\n"
                        + "be prepared, using Component.prepareForDrawing().\n";
                String msg = format + FlixUsageWarnings.getAncestryTree(component);
                FlixUsageWarnings.usageWarn(msg);
            }
        }
    }

    public static class LayouterWarnings {
        private static boolean sDisableAll;
        private static boolean sDisablePlaceBeforeAddingToParent;

        public static void placeBeforeAddingToParent(Component component) {
            if (!sDisablePlaceBeforeAddingToParent && !sDisableAll && FlixUsageWarnings.sEnabled) {
                if (FlixUsageWarnings.sNotifyOnlyOnce) {
                    sDisablePlaceBeforeAddingToParent = true;
                }

                String msg = "Layout was performed on a component before adding it to another\n"
                        + "component. This may lead to confusion. When later adding the\n"
                        + "component to another, it will be moved based on its new parent's\n"
                        + "position. (If the component is placed against a future sibling,\n"
                        + "it shouldn't be any problem though.)\n"
                        + "Any unexpected placement of components may be an effect of this.\n"
                        + "If so, simply add the component to its designated parent before\n"
                        + "placing it.\n";

                msg += FlixUsageWarnings.getAncestryTree(component);
                FlixUsageWarnings.usageWarn(msg);
            }
        }
    }

    public static class PlatformWarnings {
        private static boolean sDisableAll;
        private static boolean sDisableReflectionAccessFailed;

        /**
         * Takes no component, so the report has no ancestor tree; the logged trace frames show
         * which code reported the failure.
         */
        public static void reflectionAccessFailed() {
            if (!sDisableReflectionAccessFailed && !sDisableAll && FlixUsageWarnings.sEnabled) {
                if (FlixUsageWarnings.sNotifyOnlyOnce) {
                    sDisableReflectionAccessFailed = true;
                }
                String msg =
                        "Access to a field, method or constructor using reflection\n"
                                + "failed. Perhaps the internal structure of the target class has\n"
                                + "been changed. Please investigate if something needs to be done to\n"
                                + "the affected Flix code in order to retain the same functionality\n"
                                + "as before.";
                FlixUsageWarnings.usageWarn(msg);
            }
        }
    }

    public static class SceneWarnings {
        private static boolean sDisableAll;
        private static boolean sDisableTouchEventNotConsumed;
        private static boolean sDisableTouchNotEnabled;

        public static void disableTouchEventNotConsumed() {
            sDisableTouchEventNotConsumed = true;
        }

        public static void disableTouchNotEnabled() {
            sDisableTouchNotEnabled = true;
        }

        /**
         * The event's string form fills the %s at the end of the text.
         */
        public static void touchEventNotConsumed(MotionEvent event) {
            if (!sDisableTouchEventNotConsumed && !sDisableAll && FlixUsageWarnings.sEnabled) {
                if (FlixUsageWarnings.sNotifyOnlyOnce) {
                    sDisableTouchEventNotConsumed = true;
                }
                String msg =
                        "Touch event was not consumed by the scene. No further events\n"
                                + "from this touch gesture will be forwarded to the scene,\n"
                                + "because Android will consume them. If this is not the desired\n"
                                + "behavior, then please make sure that one of your touchable\n"
                                + "components consumes the event, or use\n"
                                + "Scene.setConsumeTouchEvents(true).\n" + "Touch event: %s";
                FlixUsageWarnings.usageWarn(msg, event);
            }
        }

        public static void touchNotEnabled() {
            if (!sDisableTouchNotEnabled && !sDisableAll && FlixUsageWarnings.sEnabled) {
                if (FlixUsageWarnings.sNotifyOnlyOnce) {
                    sDisableTouchNotEnabled = true;
                }
                String msg =
                        "Touch is currently disabled a the scene level. This is most\n"
                                + "likely intentional, but could lead to confusion if it isn't.\n";
                FlixUsageWarnings.usageWarn(msg);
            }
        }

    }

    public static class ViewWrapperWarnings {
        private static boolean sDisableAll;
        private static boolean sDisableViewWrappersRootNotSetup;

        public static void viewWrappersRootNotSetUp(Component component) {
            if (!sDisableViewWrappersRootNotSetup && !sDisableAll && FlixUsageWarnings.sEnabled) {
                if (FlixUsageWarnings.sNotifyOnlyOnce) {
                    sDisableViewWrappersRootNotSetup = true;
                }
                String msg =
                        "A ViewWrapper was added to scene, but the ViewWrapperRoot has\n"
                                + "not been set up. This means that the View within the ViewWrapper\n"
                                + "will not get any updates or invalidates (because it's not\n"
                                + "connected to the Android view hierarchy).\n"
                                + "For static views, whose content does not change, this normally\n"
                                + "doesn't matter. But if your view needs to get updates, call\n"
                                + "SceneView.setupViewWrappers() before creating any wrappers.\n";

                msg += FlixUsageWarnings.getAncestryTree(component);
                FlixUsageWarnings.usageWarn(msg);
            }
        }
    }
}
