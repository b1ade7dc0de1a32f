package app.tokens;

import com.google.android.gms.tasks.Task;

/**
 * Callers can ask for a token by callback through requestToken, or as a Task.
 */
public interface TokenSource {
    void requestToken(TokenListener listener);
    String getToken();
    Task<String> getTokenTask();

    interface TokenListener {
        void onTokenReceived(String token);
    }
}
