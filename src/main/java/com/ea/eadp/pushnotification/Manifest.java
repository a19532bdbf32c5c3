package com.ea.eadp.pushnotification;

// Reference to the push notification permission used to retrieve a registration id on GCM.
public final class Manifest {
    public static final class permission {
        /**
         * Permission name kept as a constant so callers don't repeat the literal.
         */
        public static final String C2D_MESSAGE = "com.ea.gp.minions.permission.C2D_MESSAGE";
    }
}
