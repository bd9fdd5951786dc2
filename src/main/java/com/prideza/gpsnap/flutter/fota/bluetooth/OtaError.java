package com.prideza.gpsnap.flutter.fota.bluetooth;

/** Why a firmware update stopped, as handed to the Flutter side. */
public final class OtaError {
  public static final OtaError NOT_CONNECTED = new OtaError(1, "Printer not connected");
  public static final OtaError READ_FAILED = new OtaError(2, "Firmware file could not be read");
  public static final OtaError SEND_FAILED = new OtaError(3, "Firmware data could not be sent");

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
