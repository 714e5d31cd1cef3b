/*
 * Starts the app from StartActivity under Robolectric and checks the main screen that follows.
 * startApp expects the logo screen still in front after 900 ms, idles a little longer, grants
 * storage and then expects MainActivity. AppHost.installSignedApk prepares the APK file in the
 * downloads folder, and removing that file makes the app check fail. Tests cover that check
 * passing and failing, the side drawer, and settings saved from the side menu.
 */
package com.zallezo.vpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Spinner;
import android.widget.TextView;
import com.zallezo.vpos.activity.MainActivity;
import com.zallezo.vpos.activity.SettingActivity;
import com.zallezo.vpos.activity.StartActivity;
import com.zallezo.vpos.activity.minfoActivity;
import com.zallezo.vpos.host.AppHost;
import com.zallezo.vpos.host.Screens;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

  private final Screens screens = new Screens();

  private static SharedPreferences storeInfo() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("StoreInfo", Context.MODE_PRIVATE);
  }

  private static String decoded(String key) {
    return new String(Base64.decode(storeInfo().getString(key, ""), Base64.NO_WRAP));
  }

  private MainActivity startApp() {
    StartActivity start = screens.launch(StartActivity.class, new Intent(Intent.ACTION_MAIN));
    // MainActivity is expected only after storage access has been granted, so the logo screen must
    // still be in front at this point.
    assertTrue(screens.idleFor(Duration.ofMillis(900)) instanceof StartActivity);
    screens.idleFor(Duration.ofMillis(200));
    AppHost.allowStorage(start);
    return (MainActivity) screens.idle();
  }

  private static String version(MainActivity main) {
    return ((TextView) main.findViewById(R.id.tV_version)).getText().toString();
  }

  @Test
  public void startShowsLogoThenOpensMainWithAppCheckPassed() throws Exception {
    AppHost.installSignedApk();
    MainActivity main = startApp();
    assertTrue(version(main).contains("APP 무결성 결과 [true]"));
    // The app check outcome is stored Base64 encoded under AppIntegriytyState, and decoded()
    // reverses that encoding.
    assertEquals("성공", decoded("AppIntegriytyState"));
    // A passing check shows no dialog.
    assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void appCheckFailsWithoutTheApkAndTheExitDialogEndsTheApp() throws Exception {
    AppHost.installSignedApk();
    // Removing the APK file from the downloads folder makes the check fail.
    new File(AppHost.downloads(), "KovanVPOS.apk").delete();
    MainActivity main = startApp();
    assertTrue(version(main).contains("APP 무결성 결과 [false]"));
    assertEquals("실패", decoded("AppIntegriytyState"));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The dialog's positive button finishes MainActivity.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    screens.idle();
    assertTrue(main.isFinishing());
  }

  @Test
  public void drawerOpensOnMenuButtonAndItsItemsWorkOnlyWhenOpen() throws Exception {
    AppHost.installSignedApk();
    MainActivity main = startApp();
    // While the drawer is closed, the menu item does nothing and MainActivity stays in front.
    main.findViewById(R.id.sideMenu01Layout).performClick();
    assertTrue(screens.idle() instanceof MainActivity);
    main.findViewById(R.id.menuButton).performClick();
    assertTrue(main.findViewById(R.id.sideMenu01Layout).isShown());
    main.findViewById(R.id.sideMenu01Layout).performClick();
    assertTrue(screens.idle() instanceof minfoActivity);
    // Opening minfoActivity also closes the drawer, so the item is hidden again.
    assertFalse(main.findViewById(R.id.sideMenu01Layout).isShown());
  }

  @Test
  public void settingsFromSideMenuSaveReaderAndSignPad() throws Exception {
    AppHost.installSignedApk();
    MainActivity main = startApp();
    main.findViewById(R.id.menuButton).performClick();
    main.findViewById(R.id.sideMenu04Layout).performClick();
    SettingActivity setting = (SettingActivity) screens.idle();
    ((Spinner) setting.findViewById(R.id.spinner_Reader)).setSelection(1);
    ((Spinner) setting.findViewById(R.id.spinner_SignPad)).setSelection(1);
    // Idles so both selections are handled before aBtn saves them. Position 1 in each spinner
    // gives DongleType true and sign pad 무서명, the setting PaymentTest uses to skip the signature
    // screen.
    screens.idle();
    setting.findViewById(R.id.aBtn).performClick();
    assertEquals("true", storeInfo().getString("DongleType", ""));
    assertEquals("DP636", storeInfo().getString("DongleName", ""));
    assertEquals("무서명", storeInfo().getString("SignPadName", ""));
  }
}
