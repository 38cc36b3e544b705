package com.belnonor.agile.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Account Utilities
 */
public class AccountUtils {

    /**
     * Every account this class adds, removes or looks up uses this type, so changing it leaves
     * accounts already added under the old value unreachable.
     */
    public static final String ACCOUNT_TYPE = "com.belnonor.agile";

    private static final String TAG = "AccountUtils";



    /**
     * deletes the sync account with the given name
     * @param context the context
     * @param email the account name
     * @return true if the account was removed
     */
    public static boolean deleteSyncAccount(Context context, String email) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // Removal matches by name and type, so the name must equal the one passed to
        // CreateSyncAccount.
        Account account = new Account(email, ACCOUNT_TYPE);

        return accountManager.removeAccountExplicitly(account);
    }

    public static Account CreateSyncAccount(Context context, String email) {
        Log.v(TAG, "createSyncAccount");
        Account newAccount = new Account(email, ACCOUNT_TYPE);

        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // A false result, such as when an account with this name and type already exists, is only
        // logged; the Account is returned either way.
        if (!accountManager.addAccountExplicitly(newAccount, null, null)) {
        	Log.e(TAG, "couldnt add account:" + newAccount);
        }

        return newAccount;
    }

    /**
     * Get an account for this app by looking up our special account type for accounts added by our
     * app, returns null if one can't be found.
     * @param context the context
     */
    public static Account getSyncAccount(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        Account[] accounts = accountManager.getAccountsByType(AccountUtils.ACCOUNT_TYPE);
        Log.v(TAG, "accounts: " +  Arrays.toString(accounts));
        // With several accounts of this type, the first one AccountManager returns is used; with
        // none the caller gets null.
        if (0 == accounts.length) {
 
            return null;
        }
        
        Log.v(TAG, "returning accounts[0]" + accounts[0]);
        return accounts[0];
    }
}
