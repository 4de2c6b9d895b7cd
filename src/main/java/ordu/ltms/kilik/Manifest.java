/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant.
 */
package ordu.ltms.kilik;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ordu.ltms.kilik.permission.C2D_MESSAGE";
    }
}
