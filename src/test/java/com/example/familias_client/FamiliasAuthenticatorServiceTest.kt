/*
 * Binds FamiliasAuthenticatorService with the authenticator intent, as the account system does,
 * and talks to the returned binder through IAccountAuthenticator. An inline response object keeps
 * the Bundle passed to onResult, and hasFeatures fills that Bundle before returning.
 */
package com.example.familias_client

import android.Manifest
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FamiliasAuthenticatorServiceTest {
    @Test
    fun bindingGivesTheAuthenticatorThatHasNoFeatures() {
        // The system, which binds authenticators, holds ACCOUNT_MANAGER.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        val intent = Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
        val service = Robolectric.buildService(FamiliasAuthenticatorService::class.java, intent).create().get()
        val authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(intent))
        var answer: Bundle? = null
        val response = object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(value: Bundle?) { answer = value }
            override fun onRequestContinued() {}
            override fun onError(errorCode: Int, errorMessage: String?) {}
        }
        authenticator.hasFeatures(response, null, arrayOf("any"))
        // The default of true means a Bundle without the key would fail the test, so only an
        // explicit false passes.
        assertFalse(answer!!.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true))
    }
}
