/*
 * Exposes one permission name string as a compile-time constant.
 */
package com.privotec.mad.teacher;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.privotec.mad.teacher.permission.C2D_MESSAGE";
    }
}
