/*
 * Part of the backend stand-in (see Backend): voice and video calls (issue: calls).
 */
package backend;

public class CallEndpoints implements Backend.Module {

    @Override
    public void register(Backend b) {
    }
}
