/*
 * Subtype of MediaComponent that declares no methods of its own.
 */
package ads.player;

public interface AdMediaComponent extends MediaComponent {}
