/*
 * Collects the bytes of one printer command in a ByteWriter, which subclasses fill through
 * addData. Alongside the bytes it holds settings for reading a reply: a response listener, a
 * timeout (default 500), a read-until-timeout flag and a write timestamp. getBytes returns
 * everything appended so far, and toString renders the same bytes as hex.
 */
package com.prideza.sdk2.command;

import com.prideza.sdk2.ByteWriter;
import com.prideza.sdk2.HexUtils;
import com.prideza.sdk2.PrinterResponse;

public abstract class Cmd {
  private PrinterResponse<byte[]> responseListener;
  private final ByteWriter buffer = new ByteWriter(1024);
  private int responseTimeout = 500;
  private boolean readUntilTimeout = false;
  private long writeTimeStamp = 0;

  /** add data to command */
  public synchronized void addData(byte[] src) {
    // A null or empty array adds nothing, so callers can pass optional data without checking it
    // first.
    if (src != null && src.length > 0) buffer.writeBytes(src);
  }

  /** add data to command */
  public synchronized void addData(byte src) {
    buffer.writeByte(src);
  }

  public byte[] getBytes() {
    return buffer.toByteArray();
  }

  public PrinterResponse<byte[]> getResponseListener() {
    return responseListener;
  }

  public int getResponseTimeout() {
    return responseTimeout;
  }

  public long getWriteTimeStamp() {
    return writeTimeStamp;
  }

  public boolean isReadUntilTimeout() {
    return readUntilTimeout;
  }

  public void setReadUntilTimeout(boolean readUntilTimeout) {
    this.readUntilTimeout = readUntilTimeout;
  }

  public void setResponseListener(PrinterResponse<byte[]> responseListener) {
    this.responseListener = responseListener;
  }

  public void setResponseTimeout(int responseTimeout) {
    // A zero or negative value is ignored and the previous timeout is kept, 500 unless set
    // earlier.
    if (responseTimeout > 0) this.responseTimeout = responseTimeout;
  }

  public void setWriteTimeStamp(long writeTimeStamp) {
    this.writeTimeStamp = writeTimeStamp;
  }

  @Override
  public String toString() {
    return HexUtils.bytesToHex(getBytes());
  }
}
