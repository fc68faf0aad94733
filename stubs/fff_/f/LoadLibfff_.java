// Stand-in for the protection library's loader: it loads and decodes nothing.
package fff_.f;

public class LoadLibfff_ {
	public LoadLibfff_() {
	}
}
