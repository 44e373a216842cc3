/*
 * Receives the auth redirect URI and passes its data to AppAuthActivity through createIntent, then
 * finishes so that this activity does not stay on the back stack.
 */
package com.teltetix.warpprism.activities;

import android.app.Activity;
import android.os.Bundle;

public class RedirectUriReceiverActivity extends Activity {
    /**
     * Receives redirects and handles them appropriately
     */

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        // forward the redirect URI to AppAuthActivity
        startActivity(AppAuthActivity.createIntent(this,
                getIntent().getData()));
        finish();
    }
}
