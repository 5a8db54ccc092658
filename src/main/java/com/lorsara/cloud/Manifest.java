/*
 * Holds the permission name string used for cloud-to-device messages.
 */
package com.lorsara.cloud;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.fujitsu.MESSHUDrive.permission.C2D_MESSAGE";
    }
}
