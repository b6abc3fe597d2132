package scratch;

import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;
import static com.torleto.client.ui.login.AccountSteps.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() throws Exception {
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup g = openLoginScreen(app);
        app.screenshot(new java.io.File("target/s1.png"));
        System.out.println(app.screen());
        type(g, R.id.et_username, "13800001111");
        tap(g, R.id.commit);
        app.run(2000);
        app.screenshot(new java.io.File("target/s2.png"));
    }
}
