package android.app.wallpaper;

/**
 * Host fix, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class
 * in its method signatures, which android-all 15 lacks, so WallpaperManager can't load on SDK 35
 * without it. Nothing uses it.
 */
public final class WallpaperDescription {
}
