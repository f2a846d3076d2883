/*
 * Declares the single operation for clearing cached data.
 */
package omd.android.communication;

public interface CacheManager {
	
	void clearCaches();

}
