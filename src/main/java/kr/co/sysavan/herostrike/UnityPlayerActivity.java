/*
 * Adds nothing and inherits all behaviour from the native Unity host activity.
 */
package kr.co.sysavan.herostrike;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
