package com.calteto.arka.launcher.miniapps.mcp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.calteto.arka.launcher.miniapps.MiniApp
import com.calteto.arka.launcher.miniapps.MiniAppActivity

/**
 * The OAuth redirect landing. It reads the callback out of the deep-link Intent, hands it
 * over via [OAuthBus], brings up [MiniAppActivity] on the MCP mini app, and finishes.
 */
class OAuthRedirectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing query parameters become empty strings. With no data Uri, nothing is delivered,
        // but the mini app still opens.
        intent?.data?.let { data ->
            OAuthBus.deliver(
                OAuthReply(
                    state = data.getQueryParameter("state").orEmpty(),
                    code = data.getQueryParameter("code").orEmpty(),
                    error = data.getQueryParameter("error_description")
                        ?: data.getQueryParameter("error").orEmpty(),
                ),
            )
        }
        // CLEAR_TOP removes activities above an existing MiniAppActivity instead of stacking
        // another copy on top.
        startActivity(
            Intent(this, MiniAppActivity::class.java)
                .putExtra(MiniAppActivity.EXTRA_APP, MiniApp.MCP.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        // Finishing keeps this redirect screen off the back stack.
        finish()
    }
}
