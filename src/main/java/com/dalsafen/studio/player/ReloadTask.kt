/*
 * The parent check runs before reposting, so after the view is detached the next run returns and
 * no further delay of minutes × 60_000 ms is scheduled.
 */
package com.dalsafen.studio.player

import android.webkit.WebView

// Reloads [web] every [minutes] minutes, self-rescheduling; stops once the view is detached.
class ReloadTask(val web: WebView, val activity: MainActivity, val minutes: Int) : Runnable {
    override fun run() {
        if (web.parent == null) return // webview detached -> stop
        web.reload()
        activity.main.postDelayed(this, minutes * 60_000L)
    }
}
