package app.tokens;

import u3.g_2;

/**
 * Callers can ask for a token by callback through requestToken, or as a g_2 task.
 */
public interface TokenSource {
    void requestToken(TokenListener listener);
    String getToken();
    g_2<String> getTokenTask();

    interface TokenListener {
        void onTokenReceived(String token);
    }
}
