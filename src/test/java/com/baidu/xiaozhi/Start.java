package com.baidu.xiaozhi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.baidu.xiaozhi.activity.XiaoZhiActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric, its device here: the stand-ins come up on loopback, the launcher
 * intent opens the splash, which hands over to the main screen; its texts are printed and its
 * picture saved to target/screenshot.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Harness device = new Harness("北京有多少人口");
        XiaoZhiActivity main = device.launch();
        Harness.waitFor(() -> device.api.reports().size() >= 2);
        System.out.println("On the screen: " + Harness.texts(main));
        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        FileOutputStream out = new FileOutputStream("target/screenshot.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/screenshot.png");
        device.close();
    }
}
