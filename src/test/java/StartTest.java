import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartGoesThroughTheChooserToTheMainMenu() throws Exception {
        DCHead dc = Host.start();
        assertEquals(0, Host.screenId());
        assertEquals("Select", Host.label(0));
        Host.command(0);
        assertEquals(1, Host.screenId());
        System.out.println(Host.labels());
        Host.command(2);
        assertEquals(2, Host.screenId());
        Host.action(Canvas.FIRE);
        Host.action(Canvas.FIRE);
        while (Host.screenId() == 6) Host.frame();
        assertEquals(4, Host.screenId());
        System.out.println(Host.labels());
        dc.stopped = true;
        Thread.sleep(2000);
        System.out.println("alive");
    }
}
