package com.obnolix.passenger;

/** The manifest class. */
public final class Manifest {
  /** Permissions that the user may be asked for. */
  public static final class permission {
    /**
     * Used to ensure that only this app can receive messages for this app.
     */
    public static final String C2D_MESSAGE = "com.obnolix.passenger.permission.C2D_MESSAGE";
  }
}
