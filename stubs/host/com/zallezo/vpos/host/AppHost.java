/*
 * Part of the start and test host (stand-in for the device the app is installed on): puts the
 * build's signed APK in the Download folder, gives the installed package that APK's certificate as
 * its signature, and grants the storage permission as a user would.
 */
package com.zallezo.vpos.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import org.robolectric.RuntimeEnvironment;

public final class AppHost {

  public static final String[] STORAGE = {
    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  private AppHost() {}

  public static File downloads() {
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    dir.mkdirs();
    return dir;
  }

  /** Installs target/KovanVPOS.apk as the build signed it, with its certificate on the package. */
  public static void installSignedApk() throws Exception {
    Files.copy(new File("target/KovanVPOS.apk").toPath(), new File(downloads(), "KovanVPOS.apk").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("target/debug.keystore")) {
      store.load(in, "android".toCharArray());
    }
    byte[] cert = store.getCertificate("androiddebugkey").getEncoded();
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
        new Signature[] {new Signature(cert)};
  }

  /** Answers the permission request the activity made with "allow". */
  public static void allowStorage(Activity activity) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    activity.onRequestPermissionsResult(1, STORAGE,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
  }
}
