/*
 * Hands a FamiliasAuthenticator to binding clients: onCreate builds one instance tied to this
 * service, and onBind returns its iBinder.
 */
package com.example.familias_client

import android.app.Service
import android.content.Intent
import android.os.IBinder

class FamiliasAuthenticatorService : Service() {
    private var authenticator: FamiliasAuthenticator? = null

    override fun onCreate() {
        super.onCreate()
        authenticator = FamiliasAuthenticator(this)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return authenticator?.iBinder
    }
}
