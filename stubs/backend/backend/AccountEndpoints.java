/*
 * Part of the backend stand-in (see Backend): register, log in, SMS and image codes, reset the password, log out (issue: account).
 */
package backend;

public class AccountEndpoints implements Backend.Module {

    @Override
    public void register(Backend b) {
    }
}
