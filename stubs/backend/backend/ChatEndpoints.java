/*
 * Part of the backend stand-in (see Backend): IM support: the IM token, chat payments, notices and say-hello lists (issue: chat).
 */
package backend;

public class ChatEndpoints implements Backend.Module {

    @Override
    public void register(Backend b) {
    }
}
