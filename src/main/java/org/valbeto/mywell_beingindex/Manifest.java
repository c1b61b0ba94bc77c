/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package org.valbeto.mywell_beingindex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.valbeto.mywell_beingindex.permission.C2D_MESSAGE";
    }
}
