package com.telravik.mobile.auth;

import android.content.Intent;

import com.telravik.mobile.auth.internal.CallbackManagerImpl;

/**
 * Interface defining a callback registry for onActivityResult events
 */
public interface CallbackManager
{
    /**
     * Manager factory that provide new manager instance.
     */
    class Factory
    {
        /**
         * Private constructor.
         */
        private Factory()
        {
        }

        /**
         * Create a new instance of the callback manager.
         *
         * @return The value of the callback manager instance.
         */
        public static CallbackManager create()
        {
            // Each call builds a separate CallbackManagerImpl and nothing here caches or shares
            // it. Callers must keep the one instance they route onActivityResult through, because
            // a second instance has no state in common with the first.
            return new CallbackManagerImpl();
        }
    }

    /**
     * Handles the onActivityResult call. Pass in the data received in
     * {@link android.app.Activity#onActivityResult(int requestCode, int resultCode, Intent data)}.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to
     *                    identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent
     *                    "extras").
     * @return Returns true if the activity result was consumed or false otherwise.
     */
    boolean onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    );
}
