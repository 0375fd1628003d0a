/*
 * Abstract base holding the originating request and a package-visible, non-final label.
 */
package ads.player;

public abstract class AdResponse {
	public final AdRequest request;
	String label;

	public AdResponse(AdRequest request, String label) {
		this.request = request;
		this.label = label;
	}
}
