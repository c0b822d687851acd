package gr.belbefen.tools.cache;

/**
 * Stand-in for the maker's tools library cache settings: only the switch that the caches read.
 */
public class CacheOptions {

	private boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
