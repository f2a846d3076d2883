package omd.android.communication;

/**
 * Receives either a token string or an error message string.
 */
public interface TokenCallback {
    void onTokenReceived(String token);
    void onTokenError(String error);
}
