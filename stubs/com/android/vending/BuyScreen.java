// Stand-in for the Play Store's buy screen (the store is not here): nobody pays here, so it
// comes back RESULT_CANCELED.
package com.android.vending;

import android.app.Activity;
import android.os.Bundle;

public class BuyScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
