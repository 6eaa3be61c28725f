package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class in its method signatures;
 * SDK 35 has none, so this empty one lets the shadow load there.
 */
public final class WallpaperDescription {
}
