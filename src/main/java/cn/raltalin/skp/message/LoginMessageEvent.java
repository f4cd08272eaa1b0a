/*
 * Empty marker class whose type alone carries meaning; it holds no data.
 */
package cn.raltalin.skp.message;

public class LoginMessageEvent {
}
