/*
 * Answers the account framework for this app's account type without ever producing an account,
 * credential or token: every request that could return a Bundle returns null, editProperties
 * throws, and a feature query always reports none. The class holds no state. The framework reaches
 * it by binding FamiliasAuthenticatorService, as the service test does.
 */
package com.example.familias_client

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle

/**
 * Authenticator for the com.familias account type. Nothing signs in, asks for credentials or
 * issues tokens, so each request answers that there is nothing to do.
 */
class FamiliasAuthenticator(context: Context) : AbstractAccountAuthenticator(context) {
    /**
     * Throws UnsupportedOperationException instead of returning a Bundle, so a caller asking to
     * edit properties gets an exception, not an empty answer.
     */
    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle =
        throw UnsupportedOperationException()

    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle?,
    ): Bundle? = null

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        options: Bundle?,
    ): Bundle? = null

    override fun getAuthToken(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?,
    ): Bundle? = null

    override fun getAuthTokenLabel(authTokenType: String?): String? = null

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?,
    ): Bundle? = null

    /**
     * This is the only method that answers with a result. KEY_BOOLEAN_RESULT is false whatever
     * features are asked for, even an empty array, and the service test reads this value back
     * through the binder.
     */
    override fun hasFeatures(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        features: Array<out String>?,
    ): Bundle = Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }
}
