package com.prideza.gpsnap.flutter.fota.bluetooth;

class OtaConstants {
  /** The maximum MTU (Maximum Transmission Unit) size. */
  public static final int MAX_MTU_SIZE = 512;

  /** The default MTU (Maximum Transmission Unit) size. */
  public static final int DEFAULT_MTU_SIZE = 23;

  public static final int DEFAULT_PACKET_SIZE = 512;
  public static final int UNDEFINED_BLOCK_SIZE = -1;

  private OtaConstants() {}
}
