/*
 * Lets the Android account framework add and remove this app's accounts. onBind hands out the
 * shared authenticator's binder only for the authenticator action. Adding an account returns an
 * intent for rxsem that carries the framework's response object, so that activity completes the
 * work. Removal is always allowed, and it also deletes the account's row from MelodyProvider and
 * drops the account from the running MelodyService. Every other authenticator operation returns
 * null.
 */
package org.nornevo.android.kmal;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.nornevo.chatui.Notifications;

/**
 * This service provides the authentication to our account.
 */
public class AuthenticationService extends Service {

    /**
     * Static, so every instance of this service shares one authenticator, which keeps the context
     * of the instance that created it.
     */
    private static Authenticator authenticator;

    /**
     * Get the Authenticator singleton.
     */
    private Authenticator getAuthenticator() {
        // Created lazily on the first bind. Later calls reuse it, even when they come from a new
        // service instance.
        if (authenticator == null) {
            authenticator = new Authenticator(this);
        }
        return authenticator;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any other action gets a null binder, so only the account framework receives the
        // authenticator.
        return intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT) ? getAuthenticator().getIBinder() : null;
    }

    /**
     * Account authenticator; only adding and removing accounts is handled here.
     */
    private static class Authenticator extends AbstractAccountAuthenticator {

        private Context context;

        public Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Creates no account itself. The returned bundle holds KEY_INTENT, which tells
         * AccountManager to start the activity instead.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                                 String authTokenType, String[] requiredFeatures, Bundle options) {
            // The launched activity adds the account
            final Intent intent = new Intent(context, rxsem.class);

            // The activity needs this response object to report the new account, or an error, back
            // to the caller.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            final Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;

        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String s) {
            return null;
        }

        /**
         * The account name serves as the jid that selects the provider row and the service's
         * account entry.
         */
        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {

            // Get the username of this account
            final String jid = account.name;

            // Get the bundle
            final Bundle result = super.getAccountRemovalAllowed(response, account);
            // Replaces whatever the superclass put under this key, so removal is always permitted.
            // The cleanup below runs as a side effect of this check.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);

            // Find the provider row stored for this account
            final Cursor providerCursor = context.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "jid = ?", new String[]{jid}, null);
            // Only the first matching row's _id is deleted. The cursor is closed on both the found
            // path and the empty path.
            if (providerCursor != null && providerCursor.getCount() > 0) {
                providerCursor.moveToFirst();
                final String accountRowId = providerCursor.getString(providerCursor.getColumnIndex("_id"));
                providerCursor.close();

                // Delete the provider row
                context.getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, "_id = ?", new String[]{accountRowId});
            } else if (providerCursor != null) {
                providerCursor.close();
            }

            final MelodyService service = MelodyService.getInstance();
            // The account is removed from the service only if the service holds it as active. Once
            // no accounts remain, the status notification is shown; otherwise the channel is
            // rebuilt.
            if (service.isAccountActive(jid)) {
                service.removeAccount(jid);

                if (service.hasNoAccounts()) {
                    Notifications.showStatusNotification();
                } else {
                    Notifications.createChannel(service);
                }
            }

            return result;
        }

        /**
         * Tokens, features and credential updates are not supported, and each of these returns
         * null.
         */
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String s) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] strings) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) {
            return null;
        }
    }
}
