/*
 * Stand-in for the maker's tools library cache settings: only the switch that the caches read.
 */
package gr.belbefen.tools.cache;

public class CacheOptions {

	private boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
