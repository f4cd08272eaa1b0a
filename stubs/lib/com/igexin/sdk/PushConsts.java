// Stand-in for the Getui push SDK's constants (com.igexin.sdk.PushConsts), which is not served here:
// the "action" codes of the broadcasts the push service sends to the app's receiver.
package com.igexin.sdk;

public class PushConsts {
    public static final String CMD_ACTION = "action";
    public static final int GET_MSG_DATA = 10001;
    public static final int GET_CLIENTID = 10002;
}
