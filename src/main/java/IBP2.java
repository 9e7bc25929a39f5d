/*
 * Sets a class-wide layout mode, then builds the midlet on a ConfigStore canvas and loads its
 * config and HUD layout. It also draws a loading bar with a colour gradient, and picks a black or
 * white base colour by screen state before the inherited screen display runs.
 */
import javax.microedition.lcdui.Graphics;

public class IBP2 extends GameMidlet {

    static {
        // Runs once when the class loads, so the mode is set before any constructor runs.
        GameMidlet.layoutMode = 3;
    }

    public IBP2() {
        super(new ConfigStore(), true, true, new int[] { 0xffffff, 0 });
        ((ConfigStore) canvas).loadConfig("/config.dat");
        ((ConfigStore) canvas).setHudLayout();
    }

    public final void paintProgress(Graphics gfx, int progress100) {
        gfx.setColor(0xffffff);
        gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        gfx.setColor(0);
        gfx.drawRect(2, 148, 237, 16);
        int drawn = 0;
        int barWidth = 3;
        for (int i = 0; i < progress100; i++) {
            drawn += barWidth;
            // Each segment's colour scales with i/progress100; at progress100=100 and i=50 it is
            // (219, 119, 127).
            int r = (72 * i) / progress100;
            int g = (238 * i) / progress100;
            int b = (255 * i) / progress100;
            gfx.setColor(255 - r, g, b);
            // narrow the segments once the bar reaches the frame's right edge
            if (drawn + barWidth >= 239) {
                barWidth -= 2;
            }
            gfx.fillRect(drawn, 149, barWidth, 15);
        }
    }

    public final void showCurrentScreen() {
        // States 1 and 11 get a black base colour and every other state gets white, set before the
        // superclass shows the screen.
        if (screenState == 1 || screenState == 11) {
            baseColor = 0;
        } else {
            baseColor = 0xffffff;
        }
        super.showCurrentScreen();
    }
}
