package scratch;

import com.raldedor.packet.AppDriver;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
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
        ViewNavigator.getInstance().startView(ViewType.VGetPwd, g, null);
        app.run(800);
        app.screenshot(new java.io.File("target/s3.png"));
        ViewNavigator.getInstance().startView(ViewType.VLogin, app.top(), null);
        app.run(800);
        app.screenshot(new java.io.File("target/s4.png"));
        g.selectTab(5);
        app.run(500);
    }
}
