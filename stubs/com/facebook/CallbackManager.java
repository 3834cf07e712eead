/*
 * Stand-in for the Facebook SDK's CallbackManager: the activity that starts a login hands its
 * activity results here, and the callback registered for the request code gets them.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /**
     * True when a registered callback took the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
