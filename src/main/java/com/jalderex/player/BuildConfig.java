package com.jalderex.player;

/**
 * BuildConfig — build-time constants for the admin flavor.
 *
 * ## URL constants
 *
 *   DEFAULT_BACKEND_URL   — hosted backend
 *   DEFAULT_PLAYER_URL    — player URL (/player)
 *   DEFAULT_ADMIN_URL     — admin login URL (/m/login)
 */
public final class BuildConfig {
    public static final boolean DEBUG             = false;
    public static final String APPLICATION_ID     = "com.jalderex.admin";
    public static final String FLAVOR             = "admin";
    public static final int VERSION_CODE          = 268;
    public static final String VERSION_NAME       = "2.6.8-admin";
    public static final String BUILD_TYPE         = "release";

    /** AppMode of this build: "ADMIN". */
    public static final String APP_MODE           = "ADMIN";

    /** Hosted backend URL. */
    public static final String BACKEND_URL        = "https://cms.backend.example";
    public static final String PLAYER_URL         = "https://cms.backend.example/m/login";
    public static final String TARGET_URL         = "https://cms.backend.example/m/login";

    public static final String DEFAULT_BACKEND_URL = BACKEND_URL;
    public static final String DEFAULT_PLAYER_URL  = "https://cms.backend.example/player";
    /** Admin dashboard login URL at /m/login */
    public static final String DEFAULT_ADMIN_URL   = "https://cms.backend.example/m/login";

    /**
     * True for the Admin flavor — renders the backend UI in WebView.
     */
    public static final boolean USE_WEBVIEW_PLAYER = true;
}
