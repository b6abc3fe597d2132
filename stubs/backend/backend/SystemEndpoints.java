/*
 * Part of the backend stand-in (see Backend): background jobs: online time, logs, updates, shares (issue: background).
 */
package backend;

public class SystemEndpoints implements Backend.Module {

    @Override
    public void register(Backend b) {
    }
}
