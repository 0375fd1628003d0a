/*
 * Interface that reports an ad request's outcome as a response and an error.
 */
package ads.player;

public interface AdCallback {
	void onComplete(AdResponse response, AdError error);
}
