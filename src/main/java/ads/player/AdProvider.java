/*
 * A provider exposes adapters and parameters; each adapter loads an ad for a request and returns
 * an AdLoadResult.
 */
package ads.player;

import java.util.Map;

public interface AdProvider {
	AdAdapter[] getAdapters();
	Map<String, Object> getParameters();

	public interface AdAdapter {
		AdLoadResult load(AdRequest request);
		Map<String, Object> getParameters();

		public static final class AdLoadResult {
			public final AdInstance ad;
			public final AdError error;

			/**
			 * Each constructor sets exactly one field and leaves the other null.
			 */
			public AdLoadResult(AdInstance ad) {
				this.ad = ad;
				this.error = null;
			}

			public AdLoadResult(AdError error) {
				this.ad = null;
				this.error = error;
			}
		}
	}
}
