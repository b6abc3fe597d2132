/*
 * Part of the backend stand-in (see Backend): dynamics, topics, papers, comments, albums and uploads (issue: community).
 */
package backend;

public class CommunityEndpoints implements Backend.Module {

    @Override
    public void register(Backend b) {
    }
}
