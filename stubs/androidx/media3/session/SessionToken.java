// Stand-in for androidx.media3.session.SessionToken (media3 is served by no registry here): names the service a controller binds.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class SessionToken {
  final ComponentName service;

  /** The service must be declared in the manifest, as Android checks before binding. */
  public SessionToken(Context context, ComponentName service) {
    try {
      context.getPackageManager().getServiceInfo(service, 0);
    } catch (PackageManager.NameNotFoundException missing) {
      throw new IllegalArgumentException("No session service " + service, missing);
    }
    this.service = service;
  }
}
