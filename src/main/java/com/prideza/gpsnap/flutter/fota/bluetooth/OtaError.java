package com.prideza.gpsnap.flutter.fota.bluetooth;

/** Why a firmware update stopped, as handed to the Flutter side. */
public final class OtaError {
  public static final OtaError NOT_CONNECTED = new OtaError(1, "Printer not connected");

  private final long errorCode;
  private final String description;

  private OtaError(long errorCode, String description) {
    this.errorCode = errorCode;
    this.description = description;
  }

  public long getErrorCode() {
    return errorCode;
  }

  public String getDescription() {
    return description;
  }
}
