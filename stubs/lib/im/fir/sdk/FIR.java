// Stand-in for the fir.im update SDK (im.fir.sdk.FIR), which is not served here: init only, it does nothing.
package im.fir.sdk;

import android.content.Context;

public class FIR {

    public static void init(Context context) {
    }
}
