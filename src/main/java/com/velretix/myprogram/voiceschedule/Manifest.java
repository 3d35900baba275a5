package com.velretix.myprogram.voiceschedule;

/**
 * Holds the message permission name as a constant so code does not repeat the literal.
 */
public final class Manifest {
    public static final class permission {
        /**
         * The permission name for receiving GCM / C2DM messages.
         */
        public static final String C2D_MESSAGE = "com.velretix.myprogram.voiceschedule.permission.C2D_MESSAGE";
    }
}
