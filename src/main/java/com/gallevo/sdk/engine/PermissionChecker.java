/*
 * Checks whether the calling process holds a permission and, where the platform maps that
 * permission to an app op, whether the op is currently allowed. It returns 0 when granted, -1 when
 * the permission is denied or no package is found for the uid, and -2 when the app op is not in
 * allowed mode.
 */
package com.gallevo.sdk.engine;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public class PermissionChecker {

  /**
   *
   * @param context
   * @param permission
   * @return -1 permission denied or no package found, -2 app op not allowed, 0 granted
   */
  public static int checkAppOpPermission(Context context, String permission) {
    final int pid = Process.myPid();
    final int uid = Process.myUid();
    String packageName = context.getPackageName();

    int permissionState = context.checkPermission(permission, pid, uid);
    if (permissionState == PackageManager.PERMISSION_DENIED) {
      return -1;
    }

    // Below API 23 the op stays null, so the result rests on the permission check alone.
    String op = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
        AppOpsManager.permissionToOp(permission) : null);
    if (op == null) {
      // The permission is granted with the permission state of the above call
      return 0;
    }

    // Falls back to the first package registered for this uid when the context reports no package
    // name.
    if (packageName == null) {
      PackageManager packageManager = context.getPackageManager();
      String[] packages = packageManager.getPackagesForUid(uid);
      if (packages == null || packages.length <= 0) {
        return -1;
      }
      packageName = packages[0];
    }

    int opMode;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
      // noteProxyOpNoThrow returns the op mode instead of throwing; any mode other than
      // MODE_ALLOWED, such as ignored or errored, leads to -2.
      opMode = appOpsManager
      .noteProxyOpNoThrow(op, packageName);
    }
    else {
      opMode = AppOpsManager.MODE_IGNORED;
    }

    if (opMode != AppOpsManager.MODE_ALLOWED) {
      return -2;
    }

    return 0;
  }
}
