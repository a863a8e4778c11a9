/*
 * Works out where the status bar and navigation bar sit relative to a scene, and derives padding
 * offsets and centering shifts from that. updateConfiguration must run first: it records the
 * display size with and without the system bars, plus both bar sizes. updateOffsets then compares
 * a scene's size with the full display to tell which bars the scene overlaps. It stores the
 * results in static fields that the getters read, and these stay 0 until both calls have run.
 */
package com.midevo.home;

import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;

public final class DisplayData {

    private static int sNavigationBarSize = 0;
    private static int sStatusBarSize = 0;
    private static final Point sDisplaySizeExcludingBars = new Point();
    private static final Point sDisplaySizeIncludingBars = new Point();
    private static int sTopOffset = 0;
    private static int sBottomOffset = 0;
    private static int sRightOffset = 0;
    private static int sXoffset = 0;
    private static int sYoffset = 0;

    public static void updateConfiguration(Resources resources, Display display) {
        boolean isNavBarLocatedInTheBottom = false;

        // getSize excludes system decorations and getRealSize includes them, so a narrower usable
        // width reveals a navigation bar on the side.
        display.getSize(sDisplaySizeExcludingBars);
        display.getRealSize(sDisplaySizeIncludingBars);

        boolean isPortrait = sDisplaySizeExcludingBars.x < sDisplaySizeExcludingBars.y;

        // For example, with a real width of 1920 and a usable width of 1794 in landscape, the bar
        // sits at the right. With equal widths, it sits at the bottom.
        if (isPortrait || sDisplaySizeExcludingBars.x >= sDisplaySizeIncludingBars.x) {
            isNavBarLocatedInTheBottom = true;
        }

        // getIdentifier returns 0 when the platform has no such dimen, which is why the check is >
        // 0 and why an app-defined fallback size is used otherwise.
        int statusBarResId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarResId > 0) {
            sStatusBarSize = resources.getDimensionPixelSize(statusBarResId);
        } else {
            sStatusBarSize = resources.getDimensionPixelSize(R.dimen.fallback_status_bar_size);
        }

        int navBarResId;
        // A bottom bar is measured by its height, with a separate landscape value. A side bar is
        // measured by its width.
        if (isNavBarLocatedInTheBottom) {
            if (isPortrait) {
                navBarResId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            } else {
                navBarResId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
            }
        } else {
            navBarResId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        }

        if (navBarResId > 0) {
            sNavigationBarSize = resources.getDimensionPixelSize(navBarResId);
        } else {
            sNavigationBarSize = resources.getDimensionPixelSize(R.dimen.fallback_nav_bar_size);
        }
    }

    public static void updateOffsets(int sceneWidth, int sceneHeight) {

        // Orientation comes from the scene's size here, not the display's, while the side-bar test
        // still uses the display sizes from updateConfiguration.
        boolean isPortrait = sceneWidth < sceneHeight;

        boolean isNavBarLocatedInTheBottom;
        if (isPortrait || ((sDisplaySizeExcludingBars.x >= sDisplaySizeIncludingBars.x))) {
            isNavBarLocatedInTheBottom = true;
        } else {
            isNavBarLocatedInTheBottom = false;
        }

        if (isNavBarLocatedInTheBottom) {
            boolean isTopDisplayAreaCoveredByScene = true;
            boolean isBottomDisplayAreaCoveredByScene = true;
            // Example with a full height of 1920, a nav bar of 126 and a status bar of 72. A scene
            // 1794 tall leaves 126 uncovered, so the bottom is free. A scene 1722 tall leaves 198,
            // so both are free. Any other gap, such as 0, keeps both flagged as covered.
            int heightNotCoveredByScene = sDisplaySizeIncludingBars.y - sceneHeight;

            if (equalsWithinTolerance(heightNotCoveredByScene, sNavigationBarSize)) {
                isTopDisplayAreaCoveredByScene = true;
                isBottomDisplayAreaCoveredByScene = false;
            } else if (equalsWithinTolerance(heightNotCoveredByScene, sNavigationBarSize + sStatusBarSize)) {
                isTopDisplayAreaCoveredByScene = false;
                isBottomDisplayAreaCoveredByScene = false;
            }

            updateOffsetsBasedOnBottomLocatedNavBar(isBottomDisplayAreaCoveredByScene, isTopDisplayAreaCoveredByScene);
        } else {
            int widthNotCoveredByScene = sDisplaySizeIncludingBars.x - sceneWidth;
            int heightNotCoveredByScene = sDisplaySizeIncludingBars.y - sceneHeight;

            // The right edge counts as free only when the width gap matches the nav bar size. The
            // top counts as free only when the height gap matches the status bar size.
            boolean isRightDisplayAreaCoveredByScene = !equalsWithinTolerance(widthNotCoveredByScene, sNavigationBarSize);
            boolean isTopDisplayAreaCoveredByScene = !equalsWithinTolerance(heightNotCoveredByScene, sStatusBarSize);

            updateOffsetsBasedOnRightLocatedNavBar(isRightDisplayAreaCoveredByScene, isTopDisplayAreaCoveredByScene);
        }
    }

    /**
     * The top and bottom offsets are the bar sizes the scene overlaps. The Y offset is half the
     * uncovered bottom minus the uncovered top. For example, with only the bottom free and a nav
     * bar of 126, the Y offset is 63. With both free and a status bar of 72, it is (126 - 72) / 2
     * = 27.
     */
    private static void updateOffsetsBasedOnBottomLocatedNavBar(boolean isBottomDisplayAreaCoveredByScene, boolean isTopDisplayAreaCoveredByScene) {
        if (!isBottomDisplayAreaCoveredByScene && isTopDisplayAreaCoveredByScene) {
            //bottom - free, top - occupied.
            sBottomOffset = 0;
            sTopOffset = sStatusBarSize;
            sYoffset = calculateYoffset(sNavigationBarSize, 0);
        } else if (!isBottomDisplayAreaCoveredByScene && !isTopDisplayAreaCoveredByScene) {
            //bottom - free, top - free.
            sBottomOffset = 0;
            sTopOffset = 0;
            sYoffset = calculateYoffset(sNavigationBarSize, sStatusBarSize);
        } else {
            //bottom - occupied, top - occupied.
            sBottomOffset = sNavigationBarSize;
            sTopOffset = sStatusBarSize;
            sYoffset = calculateYoffset(0, 0);
        }

        // A bottom bar never affects the horizontal values, so they are reset here. Otherwise
        // values from an earlier side-bar layout would linger.
        sRightOffset = 0;
        sXoffset = 0;
    }

    private static void updateOffsetsBasedOnRightLocatedNavBar(boolean isRightDisplayAreaCoveredByScene, boolean isTopDisplayAreaCoveredByScene) {
        if (!isRightDisplayAreaCoveredByScene) {
            //right - free.
            sRightOffset = 0;
            sXoffset = calculateXoffset(sNavigationBarSize, 0);
        } else {
            //right - occupied.
            sRightOffset = sNavigationBarSize;
            sXoffset = calculateXoffset(0, 0);
        }

        // With a side bar, sBottomOffset is 0 in both branches, because nothing occupies the
        // bottom edge.
        if (!isTopDisplayAreaCoveredByScene) {
            //top - free.
            sBottomOffset = 0;
            sTopOffset = 0;
            sYoffset = calculateYoffset(0, sStatusBarSize);
        } else {
            //top - occupied.
            sBottomOffset = 0;
            sTopOffset = sStatusBarSize;
            sYoffset = calculateYoffset(0, 0);
        }
    }

    public static int getTopOffset() {
        return sTopOffset;
    }

    public static int getBottomOffset() {
        return sBottomOffset;
    }

    public static int getRightOffset() {
        return sRightOffset;
    }

    public static int getXoffset() {
        return sXoffset;
    }

    public static int getYoffset() {
        return sYoffset;
    }

    /**
     * Integer division truncates, so an odd difference loses half a pixel. For example, (125 - 0)
     * / 2 gives 62.
     */
    private static int calculateXoffset(int offsetToTheRightNotCovered, int offsetToTheLeftNotCovered) {
        return (offsetToTheRightNotCovered - offsetToTheLeftNotCovered) / 2;
    }

    private static int calculateYoffset(int offsetInTheBottomNotCovered, int offsetInTheTopNotCovered) {
        return (offsetInTheBottomNotCovered - offsetInTheTopNotCovered) / 2;
    }

    /**
     * The tolerance is 3 pixels on each side, inclusive. For example, a size2 of 126 accepts any
     * size1 from 123 to 129.
     */
    private static boolean equalsWithinTolerance(int size1, int size2) {
        return size2 - 3 <= size1 && size1 <= size2 + 3;
    }
}
