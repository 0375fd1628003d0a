/*
 * Fixed holder of an advertising ID and its limit-tracking flag, read through the AdvertisingId
 * interface.
 */
package ads.player;

final class AdvertisingIdInfo implements AdvertisingIdClient.AdvertisingId {
	private final String adId;
	private final boolean limitAdTracking;

	AdvertisingIdInfo(String adId, int limitAdTracking) {
		this.adId = adId;
		// Any nonzero value counts as true, so 1 or -1 enables limiting and 0 disables it.
		this.limitAdTracking = limitAdTracking != 0;
	}

	@Override
	public boolean isLimitAdTrackingEnabled() {
		return this.limitAdTracking;
	}

	@Override
	public String getId() {
		return this.adId;
	}

	@Override
	public String toString() {
		return "AmazonAdvertisingIdInfo{"
				+ "id='" + this.adId + '\''
				+ ", limitAdTracking=" + this.limitAdTracking
				+ '}';
	}
}
