/*
 * Part of the backend stand-in (see Backend): home user lists, ranks, guard relations, sign-in, tasks and rewards (issue: main tabs).
 */
package backend;

public class SocialEndpoints implements Backend.Module {

    @Override
    public void register(Backend b) {
    }
}
