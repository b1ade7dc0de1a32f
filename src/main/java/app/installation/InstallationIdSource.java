/*
 * Abstracts asynchronous retrieval of an installation id and token as Task results.
 */
package app.installation;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

public interface InstallationIdSource {
    Task<String> getId();

    Task<InstallationTokenResult> getToken(boolean forceRefresh);

}
