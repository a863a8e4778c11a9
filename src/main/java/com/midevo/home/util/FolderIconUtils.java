/*
 * Builds folder icon bitmaps by drawing app miniatures over a background. A process-wide instance,
 * created lazily with double-checked locking, caches a default background two pixels larger than
 * the user's icon size, plus drawing geometry (FolderIconDisplayData) derived from that
 * background. Both are rebuilt when the icon size setting changes. generateFolderIcon either lets
 * an icon pack that supports custom folder icons finish an icon drawn on a blank bitmap, or draws
 * a 2x2 grid on a copy of the default background. Every read and write of the cached background
 * and geometry happens under mLock, so drawing never sees a half-updated layout.
 */
package com.midevo.home.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.Log;

import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.bitmap.StaticBitmaps;
import com.midevo.home.iconpacks.IconPack;
import com.midevo.home.settings.UserSettings;

import java.util.List;

public class FolderIconUtils {

    private static final String TAG = HomeDebug.makeLogTag(FolderIconUtils.class);
    /**
     * volatile is needed for double-checked locking, so other threads never see a partly
     * constructed instance.
     */
    private volatile static FolderIconUtils sFolderIconUtils;

    /**
     * Guards mFolderBackground, mFolderIconDisplayData and the shared gridIconRect inside it.
     */
    private final Object mLock = new Object();

    private final UserSettings mUserSettings;
    private final Context mContext;

    /**
     * All three paints smooth scaling, because miniatures are drawn into smaller rects. The back
     * and middle paints add a SRC_ATOP color filter, which tints only pixels the miniature already
     * covers. The front paint has no filter and is also used for the grid layout.
     */
    private final Paint mStackBackPaint;
    private final Paint mStackMiddlePaint;
    private final Paint mStackFrontPaint;

    private FolderIconDisplayData mFolderIconDisplayData = null;

    private Bitmap mFolderBackground = null;

    private FolderIconUtils(Context context, UserSettings userSettings) {
        mUserSettings = userSettings;
        // Keeping the application context stops the long-lived instance from holding an Activity.
        mContext = context.getApplicationContext();

        mStackBackPaint = new Paint();
        mStackBackPaint.setFilterBitmap(true);
        mStackBackPaint.setColorFilter(new PorterDuffColorFilter(0x66FFFFFF, PorterDuff.Mode.SRC_ATOP));

        mStackMiddlePaint = new Paint();
        mStackMiddlePaint.setFilterBitmap(true);
        mStackMiddlePaint.setColorFilter(new PorterDuffColorFilter(0x33FFFFFF, PorterDuff.Mode.SRC_ATOP));

        mStackFrontPaint = new Paint();
        mStackFrontPaint.setFilterBitmap(true);

        updateIconData(false);

        // Passes false, so the background is rebuilt only when its width no longer matches the new
        // size.
        mUserSettings.addUserSettingsListener(new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onIconSizeChanged() {
                updateIconData(false);
            }
        });

    }

    /**
     * The context and settings from the first call build the instance; arguments on later calls
     * are ignored.
     */
    public static FolderIconUtils getInstance(Context context, UserSettings userSettings) {
        if (sFolderIconUtils == null) {
            synchronized (FolderIconUtils.class) {
                if (sFolderIconUtils == null) {
                    sFolderIconUtils = new FolderIconUtils(context, userSettings);
                }
            }
        }
        return sFolderIconUtils;
    }

    /**
     * Example: an icon size of 96 gives a 98x98 background. Passing true forces a rebuild even
     * when the width already matches. The geometry is rebuilt only when its backgroundIconSize
     * differs from the background width.
     */
    public void updateIconData(boolean iconSizeChanged) {
        synchronized (mLock) {
            // The folder background is two pixels larger than the regular icon size
            int iconSize = mUserSettings.getIconSize(UserSettings.IconType.ICON_RESOURCE) + 2;

            if (iconSizeChanged || mFolderBackground == null || iconSize != mFolderBackground.getWidth()) {
                mFolderBackground = IconUtilities.createIconBitmap(
                        StaticBitmaps.getBitmapCopy(HomeApplication.getResourceManager(mContext),
                                R.drawable.ic_folder_default_background),
                        mContext, iconSize, iconSize, 0, true);

                // Falls back to an empty bitmap of the same size so later width checks and copies
                // still work.
                if (mFolderBackground == null) {
                    mFolderBackground = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                }
            }

            if (mFolderIconDisplayData == null || mFolderIconDisplayData.backgroundIconSize != mFolderBackground.getWidth()) {
                final Resources res = mContext.getResources();
                mFolderIconDisplayData = new FolderIconDisplayData(res, mFolderBackground);
            }
        }
    }

    /**
     * Returns a mutable copy that callers draw on, so the cached background stays unchanged.
     */
    public Bitmap getDefaultFolderBackgroundCopy() {
        synchronized (mLock) {
            return mFolderBackground.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /**
     * Returns null when miniatureIcons is null. On the icon-pack path the blank bitmap is the
     * plain icon size, without the two extra pixels, and the miniatures follow the pack's folder
     * layout before the pack builds the final icon. Any Throwable on either path falls back to a
     * copy of the default background.
     */
    public Bitmap generateFolderIcon(UserSettings userSettings, List<Bitmap> miniatureIcons) {
        Bitmap folderIcon = null;
        if (miniatureIcons != null) {
            IconPack iconPack = userSettings.getIconPack();
            try {
                if (iconPack != null && iconPack.supportsCustomFolderIcon()) {
                    final int size = userSettings.getIconSize(UserSettings.IconType.ICON_RESOURCE);
                    folderIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    folderIcon = generateFolderIcon(folderIcon, miniatureIcons, iconPack.getFolderLayout());
                    folderIcon = iconPack.generateFolderIcon(folderIcon, size, 1);
                } else {
                    folderIcon = generateGridFolderIcon(getDefaultFolderBackgroundCopy(), miniatureIcons);
                }
            } catch (Throwable e) {
                // Fail-safe: fall back to the default folder background
                folderIcon = getDefaultFolderBackgroundCopy();
            }
        }

        try {
            return folderIcon;
        } catch (Throwable e) {
            return getDefaultFolderBackgroundCopy();
        }
    }

    // Layout 1 draws the miniatures as a stack, any other layout as a grid
    private Bitmap generateFolderIcon(Bitmap srcBackground, List<Bitmap> miniatureIcons, int iconLayout) {
        return iconLayout == 1 ? generateStackFolderIcon(srcBackground, miniatureIcons)
                : generateGridFolderIcon(srcBackground, miniatureIcons);
    }

    /**
     * Draws onto the given bitmap in place and returns that same bitmap. Index parity picks the
     * column and i/2 picks the row, so 0 to 3 land top-left, top-right, bottom-left and
     * bottom-right. Any index from 2 upward uses the bottom row. A null miniature is skipped but
     * keeps its slot position.
     */
    private Bitmap generateGridFolderIcon(Bitmap background, List<Bitmap> miniatureIcons) {
        synchronized (mLock) {
            if (miniatureIcons != null && miniatureIcons.size() > 0) {
                final int nbrOfMiniatureIcons = miniatureIcons.size();

                // Start drawing the miniature icons on the background bitmap
                final Canvas gridCanvas = new Canvas(background);
                for (int i = 0; i < nbrOfMiniatureIcons; i++) {
                    Bitmap miniatureIcon = miniatureIcons.get(i);

                    if (miniatureIcon != null) {
                        final float x;
                        if (i % 2 == 0) {
                            // Draw on left side
                            x = mFolderIconDisplayData.miniaturePaddingSide;
                        } else {
                            // Draw on right side
                            x = mFolderIconDisplayData.miniaturePaddingSide + mFolderIconDisplayData.miniatureIconSize
                                    + mFolderIconDisplayData.miniaturePaddingBetween;
                        }

                        final float y;
                        if (i / 2 == 0) {
                            // Draw on top
                            y = mFolderIconDisplayData.miniaturePaddingTop;
                        } else {
                            // Draw on bottom
                            y = mFolderIconDisplayData.miniaturePaddingTop + mFolderIconDisplayData.miniatureIconSize
                                    + mFolderIconDisplayData.miniaturePaddingBetween;
                        }

                        // gridIconRect is one shared rect moved for each miniature; holding mLock
                        // stops concurrent callers from moving it mid-draw.
                        mFolderIconDisplayData.gridIconRect.offsetTo(x, y);
                        gridCanvas.drawBitmap(miniatureIcon, null, mFolderIconDisplayData.gridIconRect, mStackFrontPaint);
                    }
                }
            }

            return background;
        }
    }

    private Bitmap generateStackFolderIcon(Bitmap background, List<Bitmap> miniatureIcons) {
        synchronized (mLock) {
            if (miniatureIcons != null && !miniatureIcons.isEmpty()) {
                final int nbrOfMiniatureIcons = miniatureIcons.size();
                // Start drawing the miniature icons on the background bitmap
                final Canvas stackCanvas = new Canvas(background);

                // Example: with 5 miniatures, iconsToDraw = min(4,3) = 3, so the loop runs i=3..0.
                // Index 3 falls to default and is not drawn, so at most three are drawn: back
                // first, front last, so the front covers the others. With one miniature only the
                // front is drawn.
                int iconsToDraw = Math.min(nbrOfMiniatureIcons - 1, 3);
                for (int i = iconsToDraw; i >= 0; i--) {
                    Bitmap miniatureIcon = miniatureIcons.get(i);

                    switch (i) {
                        case 0:
                            stackCanvas.drawBitmap(miniatureIcon, null,
                                    mFolderIconDisplayData.stackIconFrontRect, mStackFrontPaint);
                            break;
                        case 1:
                            stackCanvas.drawBitmap(miniatureIcon, null,
                                    mFolderIconDisplayData.stackIconMiddleRect, mStackMiddlePaint);
                            break;
                        case 2:
                            stackCanvas.drawBitmap(miniatureIcon, null,
                                    mFolderIconDisplayData.stackIconBackRect, mStackBackPaint);
                            break;
                        default:
                            break;
                    }
                }
            }
            return background;
        }
    }

    /**
     * Pixel geometry for both layouts, all derived from the background's smaller side. One
     * instance is shared through mFolderIconDisplayData.
     */
    private static final class FolderIconDisplayData {

        public final int backgroundIconSize;
        public final int miniaturePaddingSide;
        public final int miniaturePaddingTop;
        public final int miniatureIconSize;
        public final int miniaturePaddingBetween;
        public final int displayDensityDpi;
        public final RectF gridIconRect;
        public final RectF stackIconBackRect;
        public final RectF stackIconMiddleRect;
        public final RectF stackIconFrontRect;

        public FolderIconDisplayData(Resources res, Bitmap background) {
            final int bgWidth = background.getWidth();
            final int bgHeight = background.getHeight();

            if (bgWidth != bgHeight) {
                Log.w(TAG, "The folder bg icon is not square!");
            }
            this.backgroundIconSize = Math.min(bgWidth, bgHeight);
            this.miniaturePaddingSide = res.getDimensionPixelSize(R.dimen.generated_folder_miniature_padding_side);
            this.miniaturePaddingTop = res.getDimensionPixelSize(R.dimen.generated_folder_miniature_padding_top);

            final int miniaturePaddingBetween = res.getDimensionPixelSize(R.dimen.generated_folder_miniature_padding_between);
            // Example: background 98, side padding 6, gap 5: the miniature is (98-12-5)/2 = 40,
            // and the gap is recomputed as 98-80-12 = 6. The integer-division leftover goes into
            // the gap, so two miniatures plus paddings fill the width exactly.
            this.miniatureIconSize = (backgroundIconSize - miniaturePaddingSide * 2 - miniaturePaddingBetween) / 2;
            this.miniaturePaddingBetween = backgroundIconSize - miniatureIconSize * 2 - miniaturePaddingSide * 2;
            this.displayDensityDpi = res.getDisplayMetrics().densityDpi;
            this.gridIconRect = new RectF(0, 0, miniatureIconSize, miniatureIconSize);

            // The stacked icons are 50%, 65% and 80% of the background, centred horizontally, with
            // top offsets of 7.5%, 12.5% and 20%. Each larger icon therefore sits lower. Example
            // at 100 px: back 50 at (25, 7.5), front 80 at (10, 20), ending at the bottom edge.
            final float backIconSize = backgroundIconSize * 0.5F;
            final float middleIconSize = backgroundIconSize * 0.65F;
            final float frontIconSize = backgroundIconSize * 0.8F;

            this.stackIconBackRect = new RectF(0, 0, backIconSize, backIconSize);
            this.stackIconBackRect.offset((backgroundIconSize - backIconSize) / 2f,
                    backgroundIconSize * 0.075F);
            this.stackIconMiddleRect = new RectF(0, 0, middleIconSize, middleIconSize);
            this.stackIconMiddleRect.offset((backgroundIconSize - middleIconSize) / 2f,
                    backgroundIconSize * 0.125F);
            this.stackIconFrontRect = new RectF(0, 0, frontIconSize, frontIconSize);
            this.stackIconFrontRect.offset((backgroundIconSize - frontIconSize) / 2f,
                    backgroundIconSize * 0.2F);
        }
    }
}
