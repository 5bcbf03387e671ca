/*
 * Stand-in for a host class: Android's WallpaperDescription, from SDK 36 on. Robolectric 4.18.1's
 * wallpaper shadow names it, and android-all 15 lacks it, so WallpaperManager fails to load without
 * it. No code here calls a member of it.
 */
package android.app.wallpaper;

/**
 * Has no members, unlike Android's WallpaperDescription, which has a builder and getters.
 */
public final class WallpaperDescription {
}
