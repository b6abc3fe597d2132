/*
 * Part of the backend stand-in (see Backend): profiles, relations, settings, safety, feedback and reports (issue: profiles and settings).
 */
package backend;

public class ProfileEndpoints implements Backend.Module {

    @Override
    public void register(Backend b) {
    }
}
