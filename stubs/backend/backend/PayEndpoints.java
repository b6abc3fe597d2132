/*
 * Part of the backend stand-in (see Backend): coins, VIP, gifts and wallet (issue: pay).
 */
package backend;

public class PayEndpoints implements Backend.Module {

    @Override
    public void register(Backend b) {
    }
}
