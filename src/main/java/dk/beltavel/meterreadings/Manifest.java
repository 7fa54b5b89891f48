package dk.beltavel.meterreadings;

public final class Manifest {

    public static final class permission {

        /**
         * Permission string of the flashlight app that this app asks to control.
         */
        public static final String CONTROL_LIGHT = "com.devuni.flashlight.CONTROL_LIGHT";

    }
}
