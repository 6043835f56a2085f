/*
 * Exposes one permission name string, C2D_MESSAGE, scoped to the app's package.
 */
package tma.cirpack.uniquity;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ro.gts.uniquity.permission.C2D_MESSAGE";
  }
}
