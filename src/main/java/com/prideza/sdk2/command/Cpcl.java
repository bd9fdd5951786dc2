/*
 * Builds a CPCL-style command stream for a label printer by appending text command lines to the
 * inherited byte buffer. Most add methods format a single command that ends in CR LF and pass it
 * to addData(String), which encodes it as GBK before it reaches the buffer. Commands come out in
 * the order the methods are called, so a job is built by calling them in print order. Enums supply
 * the literal tokens for alignment, barcode type, country, fonts, speed and bold. The styled text
 * overloads wrap a TEXT command between SETBOLD/SETMAG changes and reset those changes afterwards.
 * addBitmap scales, thresholds and packs an image before writing it.
 */
package com.prideza.sdk2.command;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.prideza.fimage.FImage;
import com.prideza.sdk2.BitmapUtils;
import com.prideza.sdk2.HexUtils;

import java.io.UnsupportedEncodingException;

public class Cpcl extends Cmd {
  private static final String TAG = "CpclCommand";
  /**
   * Terminator appended after bitmap data; the string commands put their own \r\n inside the text
   * instead.
   */
  private static final byte[] CRLF = {0x0D, 0x0A};

  /**
   * Token that addJustification writes as a whole line, optionally followed by a page width.
   */
  public enum ALIGNMENT {
    CENTER("CENTER"), LEFT("LEFT"), RIGHT("RIGHT");
    private final String value;

    ALIGNMENT(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Token written right after the command word by the addBarcode overloads.
   */
  public enum CPCLBARCODETYPE {
    CODE128("128"), UPC_A("UPCA"), UPC_E("UPCE"), EAN_13(""), EAN_8(""), CODE39("39"),
    CODE93("93"), CODABAR("CODABAR");
    private final String value;

    CPCLBARCODETYPE(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Value written after the COUNTRY keyword by addCountry.
   */
  public enum COUNTRY {
    PC850(""), PC852(""), PC860(""), FRANCE(""), PC865(""), PC866(""), PC858(""), PC747(""),
    PC864(""), PC1001(""), PT1251(""), WPC1253(""), WPC1254(""), WPC1257(""), KATAKANA(
        "KATAKANA"), WEST_EUROPE("WEST_EUROPE"), GREEK("GREEK"), HEBREW("HEBREW"), EAST_EUROPE(
        "EAST_EUROPE"), IRAN("IRAN"), IRANII("IRANII"), LATVIAN("LATVIAN"), ARABIC(
        "ARABIC"), UYGUR(""), THAI("THAI"), USA("");
    private final String value;

    COUNTRY(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * part command 1:BARCODE<br>
   * 2:VBARCODE<br>
   */
  public enum COMMAND {
    /**
     * Keyword that opens barcode, QR and PDF417 commands.
     */
    BARCODE("BARCODE"), VBARCODE("VBARCODE");

    private final String value;

    COMMAND(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Written verbatim as the ratio field by the ratio-taking addBarcode overloads, in place of the
   * fixed widthM/widthN pair.
   */
  public enum BARCODERATIO {
    Point0("0"), Point1("1"), Point2("2"), Point3("3"), Point4("4"), Point20("20"), Point21(
        "21"), Point22("22"), Point23("23"), Point24("24"), Point25("25"), Point26("26"), Point27(
        "27"), Point28("28"), Point29("29"), Point30("30");
    private final String value;

    BARCODERATIO(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Value written after the SPEED keyword by addSpeed.
   */
  public enum CPCLSPEED {
    SPEED0("0"), SPEED1("1"), SPEED2("2"), SPEED3("3"), SPEED4("4"), SPEED5("5");
    private final String value;

    CPCLSPEED(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Value written after SETBOLD; style bit 0x01 in the styled text overloads writes ON before the
   * text and OFF after it.
   */
  public enum BOLD {
    ON("1"), OFF("0");
    private final String value;

    BOLD(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Font number written as the first field of every TEXT, TEXT90, TEXT180 and TEXT270 command.
   */
  public enum TEXT_FONT {
    FONT_0("0"), FONT_1("1"), FONT_2("2"), FONT_3("3"), FONT_4("4"), FONT_5("5"), FONT_6(
        "6"), FONT_7("7"), FONT_8("8"), FONT_10("10"), FONT_11("11"), FONT_13(
        "13"), FONT_20("20"), FONT_24("24"), FONT_41("41"), FONT_42("42"), FONT_43(
        "43"), FONT_44("44"), FONT_45("45"), FONT_46("46"), FONT_47("47"), FONT_48(
        "48"), FONT_49("49"), FONT_55("55");
    private final String value;

    TEXT_FONT(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Sizes for the styled text overloads; each maps to a TEXT_FONT (18 to 55, 24 to 8, 32 to 4),
   * and its numeric value also sets the inverse-line thickness and the estimated text width.
   */
  public enum TEXTFONT {
    FONT_18("18"), FONT_24("24"), FONT_32("32");
    private final String value;

    TEXTFONT(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * These hold the char codes of '1' and '2' (49 and 50), not the numbers 1 and 2;
   * addSetPrintColor turns them into 0 and 1 in its SETCOLOR output.
   */
  public static final int PRINT_COLOR_BLACK = '1';
  public static final int PRINT_COLOR_RED = '2';

  /**
   * Converts an already formatted text command to bytes and appends it. Null or empty content
   * appends nothing. The append sits in finally, so it also runs after an encoding exception;
   * dataContent is still null then, and Cmd.addData skips it.
   */
  @SuppressWarnings({ "finally", "unused" })
  private void addTextContentToCommand(String content, TEXT_FONT textFont) {
    byte[] dataContent = null;
    if (!TextUtils.isEmpty(content)) {
      try {
        switch (textFont) {
        case FONT_0:
          dataContent = content.getBytes("");
          break;

        case FONT_1:
          dataContent = content.getBytes("");
          break;

        case FONT_2:
          dataContent = content.getBytes("");
          break;

        case FONT_3:
          dataContent = content.getBytes("");
          break;
        case FONT_4:
          dataContent = content.getBytes("");
          break;

        case FONT_7:
          dataContent = content.getBytes("");
          break;

        case FONT_8:
          dataContent = content.getBytes("");
          break;

        case FONT_13:
          dataContent = content.getBytes("");
          break;

        case FONT_20:
          dataContent = content.getBytes("");
          break;

        case FONT_24:
          dataContent = content.getBytes("");
          break;

        default:
          dataContent = content.getBytes("");
          break;
        }
      } catch (final UnsupportedEncodingException e) {
        e.printStackTrace();
      } finally {
        addData(dataContent);
      }
    }
  }

  /**
   * Clamps cellWidth to 1..2 and version to 1..32 before formatting; for example, cellWidth 5
   * becomes 2 and version 0 becomes 1.
   */
  public synchronized void addBQrcode(int x, int y, int cellWidth, int version, String content) {
    if (cellWidth > 2) {
      cellWidth = 2;
    } else if (cellWidth < 1) {
      cellWidth = 1;
    }
    if (version > 32) {
      version = 32;
    } else if (version < 1) {
      version = 1;
    }

    String qr_code =
        "BARCODE QR " + String.valueOf(x) + " " + String.valueOf(y) + "" + cellWidth + ""
            + version + "" + content + "";

    addData(qr_code);
  }

  /**
   * Picks the two bar-width fields from the symbology: CODE93 uses 1 and 0, CODE39 and CODABAR use
   * 2 and 2, and the other listed types use 2 and 1. The caller's width goes after them, before
   * the x and y position.
   */
  public synchronized void addBarcode(COMMAND command, CPCLBARCODETYPE codeType, int x, int y,
      int width, String data) {
    int widthM = 2;
    int widthN = 2;
    switch (codeType) {
    case CODE39:
      widthM = 2;
      widthN = 2;
      break;
    case CODE93:
      widthM = 1;
      widthN = 0;
      break;
    case CODABAR:
      widthM = 2;
      widthN = 2;
      break;
    case CODE128:
      widthM = 2;
      widthN = 1;
      break;
    case EAN_8:
      widthM = 2;
      widthN = 1;
      break;
    case EAN_13:
      widthM = 2;
      widthN = 1;
      break;
    case UPC_A:
      widthM = 2;
      widthN = 1;
      break;
    case UPC_E:
      widthM = 2;
      widthN = 1;
      break;
    default:
      break;
    }
    // For example, BARCODE with CODE128, width 50 at 10,20 and data 123 gives "BARCODE 128 2 1 50
    // 10 20 123" followed by CR LF.
    String code =
        command.getValue() + " " + codeType.getValue() + " " + widthM + " " + widthN + " " + width + " "
            + x + " " + y + " " + data + "\r\n";

    addData(code);
  }

  /**
   * The middle field is always written as 0 and offset becomes the third field; the overloads that
   * take a barcode font pair this call with addBarcodeTextOff.
   */
  public synchronized void addBarcodeText(int font, int offset) {
    addData("BARCODE-TEXT" + " " + font + " " + 0 + " " + offset + "\r\n");
  }

  public synchronized void addBarcodeTextOff() {
    String sb =
        "BARCODE-TEXT" + " " + "OFF" + "\r\n";

    addData(sb);
  }

  public synchronized void addBeep(int beepLength) {
    String sb = "BEEP " + beepLength + "\r\n";
    addData(sb);
  }

  /**
   * Rounds the width up to a multiple of 8 so each row fills whole bytes, and scales the height to
   * keep the aspect ratio. For example, 100x50 becomes width ceil(12.5)*8=104 and height
   * (int)(104*50/100)=52.
   */
  public synchronized void addBitmap(int x, int y, Bitmap bitmap, boolean compress, boolean gray) {
    int width = (int) (Math.ceil(bitmap.getWidth() / 8F) * 8);
    int height = (int) (width * (float) (bitmap.getHeight()) / bitmap.getWidth());
    bitmap = BitmapUtils.scaleBitmap(bitmap, width, height);
    // Thresholds the scaled image before packing it; the gray flag is passed straight through to
    // FImage.threshold.
    bitmap = FImage.threshold(bitmap, 0F, 1.0F, gray);
    byte[] imageBytes = BitmapUtils.packBits(bitmap, false);
    // Both branches write the same header: bytes per row (width/8), height, x and y. With compress
    // set, the packed bytes follow raw; otherwise they follow as hex text. Both end with CRLF.
    if (compress) {
      // raw bitmap bytes after the header
      String header = width / 8 + " " + height + " " + x + " " + y + " ";
      addData(header);
      addData(imageBytes);
      addData(CRLF);
    } else {
      // bitmap bytes as hex text after the header
      String header = width / 8 + " " + height + " " + x + " " + y + " ";
      String hexImage = HexUtils.bytesToHex(imageBytes);
      addData(header);
      addData(hexImage);
      addData(CRLF);
    }
  }

  /**
   * The fields are the two corner points followed by the line thickness.
   */
  public synchronized void addBox(int x1, int y1, int x2, int y2, int thickness) {
    String sb =
        "BOX" + " " + String.valueOf(x1) + " " + String.valueOf(y1) + " " + String.valueOf(x2)
            + " " + String.valueOf(y2) + " " + String.valueOf(thickness) + "\r\n";

    addData(sb);
  }

  public synchronized void addCount(String count) {
    String sb = "COUNT" + " " + count + "\r\n";

    addData(sb);
  }

  public synchronized void addCountry(COUNTRY country) {
    String sb = "COUNTRY" + " " + country.getValue() + "\r\n";

    addData(sb);
  }

  /**
   * Every string-based command passes through here. The text is encoded as GBK, a null or empty
   * string adds nothing, and an encoding exception is printed and the string is dropped.
   */
  public synchronized void addData(String strData) {
    if (strData != null && strData.length() > 0) try {
      byte[] data = strData.getBytes("GBK");
      addData(data);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  public synchronized void addEnableDoubleColorMode(boolean enable) {
    byte[] command = new byte[] {};
    addData(command);
  }

  public synchronized void addEnd() {
    String sb = "END\r\n";

    addData(sb);
  }

  public synchronized void addForm() {
    String sb = "FORM\r\n";

    addData(sb);
  }

  public synchronized void addInitializePrinter(int maxheight, int qty, int offset) {
    String sb =
        "!" + " " + String.valueOf(maxheight) + "" + String.valueOf(qty) + " "
            + String.valueOf(offset) + "\r\n";

    addData(sb);
  }

  public synchronized void addInverseLine(int x1, int y1, int x2, int y2, int width) {
    String sb =
        "INVERSE-LINE" + " " + String.valueOf(x1) + " " + String.valueOf(y1) + " "
            + String.valueOf(x2) + " " + String.valueOf(y2) + " " + String.valueOf(width) + "\r\n";

    addData(sb);
  }

  /**
   * The styled addText overload calls this before its text and then sets LEFT again at the end.
   */
  public synchronized void addJustification(ALIGNMENT direction) {
    String sb = direction.getValue() + "\r\n";

    addData(sb);
  }

  public synchronized void addLine(int startX, int startY, int endX, int endY, int width) {
    String sb =
        "LINE" + " " + String.valueOf(startX) + " " + String.valueOf(startY) + " "
            + String.valueOf(endX) + " " + String.valueOf(endY) + " " + String.valueOf(width)
            + "\r\n";

    addData(sb);
  }

  /**
   * Writes content on its own line after a leading ';', with nothing escaped.
   */
  public synchronized void addNote(String content) {
    String sb = ";" + content + "\r\n";

    addData(sb);
  }

  public synchronized void addPOSTtension(int post) {
    String sb = "POST-TENSION" + " " + String.valueOf(post) + "\r\n";

    addData(sb);
  }

  public synchronized void addPREtension(int pre) {
    String sb = "PRE-TENSION" + " " + String.valueOf(pre) + "\r\n";

    addData(sb);
  }

  public synchronized void addPagewidth(int width) {
    String sb = "PAGE-WIDTH" + " " + String.valueOf(width) + "\r\n";

    addData(sb);
  }

  public synchronized void addPdf417(COMMAND command, int x, int y, String data) {
    String pdf417 = command.getValue() + " " + "PDF417" + " " + x + " " + y + "" + data + "";

    addData(pdf417);
  }

  public synchronized void addPrint() {
    String sb = "PRINT\r\n";

    addData(sb);
  }

  public synchronized void addQueryPrinterStatus() {
    byte[] data = new byte[] {};
    addData(data);
  }

  public synchronized void addSetBlackColorDensity(int density) {
    if (density > 3) {
      density = 3;
    } else if (density < 1) {
      density = 1;
    }

    byte modeByte = (byte) density;
    byte[] data = {};
    addData(data);
  }

  /**
   * Any value other than PRINT_COLOR_BLACK or PRINT_COLOR_RED falls back to black. Black is then
   * written as 0 and red as 1; for example, PRINT_COLOR_RED ('2') gives "SETCOLOR 1".
   */
  public synchronized void addSetPrintColor(int printColor) {
    switch (printColor) {
    case PRINT_COLOR_BLACK:
    case PRINT_COLOR_RED:

      break;

    default:
      printColor = PRINT_COLOR_BLACK;
      break;
    }
    printColor = (printColor == PRINT_COLOR_BLACK) ? 0 : 1;

    String sb = "SETCOLOR " + String.valueOf(printColor) + "\r\n";
    addData(sb);
  }

  public synchronized void addSetRedColorDensity(int density) {
    if (density > 3) {
      density = 3;
    } else if (density < 1) {
      density = 1;
    }

    byte mByte = (byte) density;
    byte[] data = {};
    addData(data);
  }

  public synchronized void addSetbold(BOLD value) {
    String sb = "SETBOLD " + String.valueOf(value.getValue()) + "\r\n";

    addData(sb);
  }

  public synchronized void addSetlf(int lf) {
    // This line and the SETLP line both carry the "!U1" prefix, unlike the other setting commands
    // here.
    String sb = "!U1 SETLF" + " " + String.valueOf(lf) + "\r\n";

    addData(sb);
  }

  public synchronized void addSetlp(int font, int size, int bold) {
    String sb = "!U1 SETLP" + " " + String.valueOf(font) + " " + String.valueOf(size) + " "
        + String.valueOf(bold) + "\r\n";

    addData(sb);
  }

  /**
   * Clamps both factors to 1..16; for example, (0, 20) is written as "SETMAG 1 16".
   */
  public synchronized void addSetmag(int wide, int high) {
    if (wide > 16) {
      wide = 16;
    } else if (wide < 1) {
      wide = 1;
    }
    if (high > 16) {
      high = 16;
    } else if (high < 1) {
      high = 1;
    }
    String sb = "SETMAG" + " " + String.valueOf(wide) + " " + String.valueOf(high) + "\r\n";

    addData(sb);
  }

  public synchronized void addSetsp(int space) {
    String sb =
        "SETSP" + " " + String.valueOf(space) + "\r\n";

    addData(sb);
  }

  public synchronized void addSpeed(CPCLSPEED speed) {
    String sb =
        "SPEED" + " " + String.valueOf(speed.getValue()) + "\r\n";

    addData(sb);
  }

  /**
   * This overload fixes the second field at 0. The line goes through addTextContentToCommand
   * rather than addData(String), so it does not take the GBK path.
   */
  public synchronized void addText(TEXT_FONT font, int x, int y, String content) {
    String sb =
        "TEXT" + " " + font.getValue() + " " + "0" + " " + String.valueOf(x) + " "
            + String.valueOf(y) + " " + content + "\r\n";

    addTextContentToCommand(sb, font);
  }

  /**
   * Same layout and encoding path as addText; only the TEXT180 keyword differs.
   */
  public synchronized void addText180(TEXT_FONT font, int x, int y, String content) {
    String sb =
        "TEXT180" + " " + font.getValue() + " " + "0" + " " + String.valueOf(x) + " "
            + String.valueOf(y) + " " + content + "\r\n";

    addTextContentToCommand(sb, font);
  }

  /**
   * Same as addText, but with the TEXT270 keyword.
   */
  public synchronized void addText270(TEXT_FONT font, int x, int y, String content) {
    String sb =
        "TEXT270" + " " + font.getValue() + " " + "0" + " " + String.valueOf(x) + " "
            + String.valueOf(y) + " " + content + "\r\n";

    addTextContentToCommand(sb, font);
  }

  /**
   * Same as addText, but with the TEXT90 keyword.
   */
  public synchronized void addText90(TEXT_FONT font, int x, int y, String content) {
    String sb =
        "TEXT90" + " " + font.getValue() + " " + "0" + " " + String.valueOf(x) + " "
            + String.valueOf(y) + " " + content + "\r\n";

    addTextContentToCommand(sb, font);
  }

  /**
   * Builds "CONCAT x y", then one line per array element, then ENDCONCAT, and appends the whole
   * block in one addData call. A null array throws NullPointerException before anything is
   * appended, and a null element is written as the text "null".
   */
  public synchronized void addTextConcat(int xpos, int ypos, String[] contentArray) {
    String sb = "CONCAT" + " " + String.valueOf(xpos) + " " + String.valueOf(ypos) + "\r\n";

    for (int i = 0; i < contentArray.length; i++) {
      sb += contentArray[i] + "\r\n";
    }

    sb += "ENDCONCAT\r\n";

    addData(sb);
  }

  /**
   * Uses the same clamping as addBQrcode (cellWidth 1..2, version 1..32); only the VBARCODE
   * keyword differs.
   */
  public synchronized void addVBQrcode(int x, int y, int cellWidth, int version, String content) {
    if (cellWidth > 2) {
      cellWidth = 2;
    } else if (cellWidth < 1) {
      cellWidth = 1;
    }
    if (version > 32) {
      version = 32;
    } else if (version < 1) {
      version = 1;
    }

    String qr_code =
        "VBARCODE QR " + String.valueOf(x) + " " + String.valueOf(y) + "" + cellWidth + ""
            + version + "" + content + "";

    addData(qr_code);
  }

  public synchronized void addWait(int seconds) {
    String sb =
        "WAIT" + " " + String.valueOf(seconds) + "\r\n";

    addData(sb);
  }

  /**
   * Joins toHexString2 of each byte in order; for example, {0x0A, (byte) 0xFF} gives "0AFF". It
   * does not touch the command buffer.
   */
  public String toHexString1(byte[] b) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < b.length; ++i) {
      buffer.append(toHexString2(b[i]));
    }
    return buffer.toString();
  }

  /**
   * Masking with 0xFF maps negative bytes to 00..FF, and single digits get a leading zero; for
   * example, -1 gives "FF" and 10 gives "0A".
   */
  public String toHexString2(byte b) {
    String s = Integer.toHexString(b & 0xFF);
    if (s.length() == 1) {
      return "0" + s.toUpperCase();
    } else {
      return s.toUpperCase();
    }
  }

  public synchronized void addBQrcode(int x, int y, String alpha) {
    String qr_code =
        "BARCODE" + " " + "QR" + " " + String.valueOf(x) + " " + String.valueOf(y) + "" + alpha
            + "";

    addData(qr_code);
  }

  public synchronized void addJustification(ALIGNMENT direction, int pagewidth) {
    // Adds the page width after the alignment token; for example, CENTER with 576 gives "CENTER
    // 576".
    String sb = direction.getValue() + " " + pagewidth + "\r\n";

    addData(sb);
  }

  public synchronized void addPdf417(COMMAND command, int x, int y, int v1, int v2, int v3, int v4, String data) {
    String pdf417 = command.getValue() + " " + "PDF417" + " " + x + " " + y + "" + v1 + "" + v2 + "" + v3 + "" + v4 + "\r\n" + data + "";

    addData(pdf417);
  }

  public synchronized void addVBQrcode(int x, int y, String alpha) {
    String qr_code =
        "VBARCODE" + " " + "QR" + " " + String.valueOf(x) + " " + String.valueOf(y) + "" + alpha
            + "";
    addData(qr_code);
  }

  /**
   * Writes the caller's width in the field that the other TEXT overloads fix at 0.
   */
  public synchronized void addText(TEXT_FONT font, int width, int x, int y, String content) {
    String sb =
        "TEXT" + " " + font.getValue() + " " + width + " " + x + " "
            + y + " " + content + "\r\n";
    addTextContentToCommand(sb, font);
  }

  /**
   * style bits: 0x01 bold, 0x02 inverse line, 0x04 double width, 0x08 double height
   */
  public synchronized void addText180(TEXTFONT valueOfFont, int x, int y, String content, int style)
      throws NumberFormatException, UnsupportedEncodingException {
    // Decodes the style mask; for example, 0x0D (1+4+8) sets bold, width and height and leaves
    // rotate off.
    boolean bold = (style & 0x01) == 0x01;
    boolean rotate = (style & 0x02) == 0x02;
    boolean width = (style & 0x04) == 0x04;
    boolean height = (style & 0x08) == 0x08;

    if (bold) {
      addSetbold(BOLD.ON);
    }

    // With both width and height set, three SETMAG lines are written in turn (1 2, then 2 1, then
    // 2 2), and 2 2 is the last one written.
    if (height) {
      addSetmag(1, 2);
    }
    if (width) {
      addSetmag(2, 1);
    }
    if (width & height) {
      addSetmag(2, 2);
    }

    // Alignment here is always LEFT, and no alignment line follows the text, unlike the other
    // styled overload.
    addJustification(ALIGNMENT.LEFT);
    // Maps size 18 to font 55, 24 to font 8 and 32 to font 4, then writes a TEXT180 command.
    switch (valueOfFont) {
    case FONT_18:
      addText180(TEXT_FONT.FONT_55, x, y, content);
      break;
    case FONT_24:
      addText180(TEXT_FONT.FONT_8, x, y, content);
      break;
    case FONT_32:
      addText180(TEXT_FONT.FONT_4, x, y, content);
      break;
    default:
      break;
    }

    // The inverse line ends at x and reaches left by the estimated text width: byte count times
    // the size, halved unless double width is set. For example, 4 bytes at FONT_24 gives
    // 4*24/2=48, so the line runs from x-48 to x, 24 above y and 24 thick; double height doubles
    // both. Any UnsupportedEncodingException from getBytes escapes after the text command has
    // already been appended.
    if (rotate) {
      float textWidth = 0;

      byte[] strByte = content.getBytes("");

      int length = strByte.length;
      if (width) {
        textWidth = length * Float.parseFloat(valueOfFont.getValue());
      } else {
        textWidth = length * Float.parseFloat(valueOfFont.getValue()) / 2;
      }

      if (height) {
        addInverseLine((int) (x - textWidth), y - Integer.valueOf(valueOfFont.getValue()) * 2, x,
            y - Integer.valueOf(valueOfFont.getValue()) * 2,
            Integer.valueOf(valueOfFont.getValue()) * 2);
      } else {
        addInverseLine((int) (x - textWidth), y - Integer.valueOf(valueOfFont.getValue()), x,
            y - Integer.valueOf(valueOfFont.getValue()), Integer.valueOf(valueOfFont.getValue()));
      }

    }

    // Magnification is reset to 1 1, and bold to OFF, only when the style changed them, so a call
    // with style 0 adds no extra lines.
    if (height | width) {
      addSetmag(1, 1);
    }
    if (bold) {
      addSetbold(BOLD.OFF);
    }
  }

  /**
   * style bits: 0x01 bold, 0x02 inverse line, 0x04 double width, 0x08 double height
   */
  public synchronized void addText(TEXTFONT valueOfFont, int x, int y, String content,
      ALIGNMENT align, int style) throws NumberFormatException, UnsupportedEncodingException {
    // Uses the same style bits as addText180; for example, style 0x03 gives bold plus an inverse
    // line at normal size.
    boolean bold = (style & 0x01) == 0x01;
    boolean rotate = (style & 0x02) == 0x02;
    boolean width = (style & 0x04) == 0x04;
    boolean height = (style & 0x08) == 0x08;

    BOLD boldEnum = BOLD.ON;
    if (bold) {
      addSetbold(boldEnum);
    }

    if (height) {
      addSetmag(1, 2);
    }
    if (width) {
      addSetmag(2, 1);
    }
    if (width & height) {
      addSetmag(2, 2);
    }

    // Applies the caller's alignment before the text; LEFT is set again as the last step.
    addJustification(align);
    switch (valueOfFont) {
    case FONT_18:
      addText(TEXT_FONT.FONT_55, x, y, content);
      break;
    case FONT_24:
      addText(TEXT_FONT.FONT_8, x, y, content);
      break;
    case FONT_32:
      addText(TEXT_FONT.FONT_4, x, y, content);
      break;
    default:
      break;
    }

    // Here the inverse line starts at x and runs right at height y. For example, x=10, 4 bytes,
    // FONT_32 and double width give lineEndX = 10+4*32 = 138, with thickness 32, or 64 with double
    // height.
    if (rotate) {
      float lineEndX;

      byte[] strByte = content.getBytes("");

      int length = strByte.length;
      if (width) {
        lineEndX = x + length * Float.parseFloat(valueOfFont.getValue());
      } else {
        lineEndX = x + length * Float.parseFloat(valueOfFont.getValue()) / 2;
      }

      if (height) {
        addInverseLine(x, y, (int) (lineEndX), y, Integer.valueOf(valueOfFont.getValue()) * 2);
      } else {
        addInverseLine(x, y, (int) (lineEndX), y, Integer.valueOf(valueOfFont.getValue()));
      }
    }

    if (height | width) {
      addSetmag(1, 1);
    }

    if (bold) {
      addSetbold(BOLD.OFF);
    }

    addJustification(ALIGNMENT.LEFT);
  }

  /**
   * 打印条形码
   */
  public synchronized void addBarcode(COMMAND command, Cpcl.CPCLBARCODETYPE codeType, int width,
      int x, int y, int barcodefont, int barcodeHeight, String data) {
    // Uses the same symbology-to-bar-width table as the six-argument addBarcode. Width comes
    // before x and y in the parameters here but is written in the same field.
    int widthM = 2;
    int widthN = 2;
    switch (codeType) {
    case CODE39:
      widthM = 2;
      widthN = 2;
      break;
    case CODE93:
      widthM = 1;
      widthN = 0;
      break;
    case CODABAR:
      widthM = 2;
      widthN = 2;
      break;
    case CODE128:
      widthM = 2;
      widthN = 1;
      break;
    case EAN_8:
      widthM = 2;
      widthN = 1;
      break;
    case EAN_13:
      widthM = 2;
      widthN = 1;
      break;
    case UPC_A:
      widthM = 2;
      widthN = 1;
      break;
    case UPC_E:
      widthM = 2;
      widthN = 1;
      break;
    default:
      break;
    }

    // Turns barcode text on with barcodefont and barcodeHeight just before the barcode, and
    // addBarcodeTextOff switches it off right after.
    addBarcodeText(barcodefont, barcodeHeight);
    String code =
        command.getValue() + " " + codeType.getValue() + " " + widthM + " " + widthN + " " + width
            + " " + x + " " + y + " " + data + "\r\n";
    addData(code);
    addBarcodeTextOff();
  }

  /**
   * 打印条形码
   */
  public synchronized void addBarcode(COMMAND command, Cpcl.CPCLBARCODETYPE codeType, int width,
      BARCODERATIO ratio, int height, int x, int y, String data) {
    // Writes the caller's width, ratio and height instead of the fixed table; for example, CODE128
    // with width 1, Point1 and height 50 at 0,0 gives "BARCODE 128 1 1 50 0 0 data".
    String code =
        command.getValue() + " " + codeType.getValue() + " " + width + " " + ratio.getValue() + " "
            + height + " " + x + " " + y + " " + data + "\r\n";
    addData(code);
  }

  /**
   * 打印条形码
   */
  public synchronized void addBarcode(COMMAND command, Cpcl.CPCLBARCODETYPE codeType, int width,
      BARCODERATIO ratio, int height, int x, int y, int barcodefont, int barcodeHeight,
      String data) {
    // Same line as the previous overload, placed between BARCODE-TEXT with the given font and
    // offset and BARCODE-TEXT OFF.
    addBarcodeText(barcodefont, barcodeHeight);
    String code =
        command.getValue() + " " + codeType.getValue() + " " + width + " " + ratio.getValue() + " "
            + height + " " + x + " " + y + " " + data + "\r\n";
    addData(code);
    addBarcodeTextOff();
  }
}
