/*
 * Defines the app's custom C2D_MESSAGE permission name as a string constant.
 */
package sydavo.iMedia15;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "sydavo.iMedia15.permission.C2D_MESSAGE";
    }
}
