package kr.co.sysavan.ssgamelib.unity;

/**
 * Sends a bridge's callback to a Unity object's method, with its arguments as JSON.
 */
public interface SSUnityCBHandler {
	void CallFunc(String listener, String func, String data);
}
