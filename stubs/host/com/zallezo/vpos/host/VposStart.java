/*
 * The start (stand-in for a device's launcher): installs the signed APK, attaches the card reader
 * stand-in, starts the VAN stand-ins, launches StartActivity, lets the intro pass, allows the
 * storage permission, follows the screens the app opens, presses 확인 on the reader check and
 * prints the screen MainActivity shows, saving it as target/screen.png.
 * Run: mvn -q test -Dtest=VposStart
 */
package com.zallezo.vpos.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zallezo.vpos.R;
import com.zallezo.vpos.activity.MainActivity;
import com.zallezo.vpos.activity.StartActivity;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VposStart {

  @Test
  public void start() throws Exception {
    AppHost.installSignedApk();
    CardReader.attach(true);
    VanServers.start();
    Screens screens = new Screens();
    StartActivity start = screens.launch(StartActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    screens.idleFor(Duration.ofMillis(1100));
    AppHost.allowStorage(start);
    Activity integrity = screens.waitForText(R.id.tv_eventstate, "확인 버튼을 눌러 주세요");
    System.out.println("=== " + integrity.getClass().getSimpleName() + " ===");
    System.out.println(((TextView) integrity.findViewById(R.id.tv_eventstate)).getText());
    integrity.findViewById(R.id.aBtn).performClick();
    MainActivity main = (MainActivity) screens.idle();

    System.out.println("=== " + main.getClass().getSimpleName() + " ===");
    System.out.println(((TextView) main.findViewById(R.id.tV_version)).getText());
    printLabels((ViewGroup) main.findViewById(R.id.AppLayout).getParent());

    View root = main.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("saved target/screen.png");
  }

  private static void printLabels(ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (child instanceof TextView && child.getId() != R.id.tV_version) {
        System.out.println("[" + ((TextView) child).getText() + "]");
      }
    }
  }
}
