package com.prideza.sdk2.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prideza.fimage.FImage;
import com.prideza.sdk2.BitmapUtils;
import com.prideza.sdk2.PrintCommandBuilder;
import com.prideza.sdk2.StatusQueryCommand;
import com.prideza.sdk2.PrinterConfig;
import com.prideza.sdk2.command.zpl.BitmapDataFormat;
import com.prideza.sdk2.model.Dpi;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PaperType;
import com.prideza.sdk2.model.PrinterState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The rules the command builders rest on, through PrintCommandBuilder as Printer calls it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommandRulesTest {

    private static List<Cmd> build(PrinterConfig config) {
        return PrintCommandBuilder.buildCommands(config, PrintJobTest.label(), 1);
    }

    private static String text(Cmd cmd) {
        return new String(cmd.getBytes(), StandardCharsets.ISO_8859_1);
    }

    private static int count(String s, String part) {
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void dpiScalesTheLabelAndRotationSwapsItsSides() {
        PrinterConfig config = new PrinterConfig();
        config.setDpi(Dpi.DPI_300);
        config.setRotation(90);
        String job = text(build(config).get(0));
        assertTrue(job.startsWith("SIZE 30 mm,40 mm\r\n"));
        assertTrue(job.contains("BITMAP 0,0,45,480,0,"));
    }

    @Test
    public void tallImagesAreSlicedOnlyWhenAsked() {
        PrinterConfig config = new PrinterConfig();
        config.setLabelHeight(100);
        config.setSlice(true);
        config.setPaperType(PaperType.PAPER_TYPE_CONTINUOUS);
        List<Cmd> tspl = build(config);
        assertEquals(6, tspl.size());
        assertTrue(text(tspl.get(0)).contains("GAP 0 mm,0 mm\r\nDENSITY 8"));
        assertFalse(text(tspl.get(2)).contains("DENSITY"));
        assertTrue(text(tspl.get(5)).startsWith("SIZE 40 mm,10 mm\r\nCLS\r\nREFERENCE 0,0\r\nSET TEAR ON"));

        config.setInstruction(Instruction.ESC);
        assertEquals(8, count(text(build(config).get(0)), "\u001dv0\u0000"));

        config.setInstruction(Instruction.ZPL);
        String image = text(build(config).get(1));
        assertEquals(6, count(image, "^GFA"));
        assertTrue(image.contains("^FO0,720^GFA,3200,3200,40,"));

        config.setInstruction(Instruction.TSC);
        config.setSlice(false);
        assertEquals(1, build(config).size());
    }

    @Test
    public void packBitsIsMsbFirstAndTheFlagFlipsIt() {
        Bitmap b = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        b.setPixel(0, 0, Color.BLACK);
        b.setPixel(9, 0, Color.BLACK);
        assertArrayEquals(new byte[]{(byte) 0x80, 0x40}, BitmapUtils.packBits(b, false));
        assertArrayEquals(new byte[]{0x7F, (byte) 0xBF}, BitmapUtils.packBits(b, true));
    }

    @Test
    public void thresholdIsPlainAndDitherMakesGreyADotPattern() {
        Bitmap grey = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xFF888888);
        assertEquals(0, black(FImage.threshold(grey, 0F, 1.0F, false)));
        int dots = black(FImage.threshold(grey, 0F, 1.0F, true));
        assertTrue(String.valueOf(dots), dots > 32 * 32 * 3 / 10 && dots < 32 * 32 * 6 / 10);
    }

    private static int black(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                n += b.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void zplCompressionUsesTheAsciiScheme() {
        Bitmap b = Bitmap.createBitmap(16, 3, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            b.setPixel(x, 2, Color.BLACK);
        }
        assertEquals("^XA^GFA,6,6,2,,:HF,^FS^XZ\r\n", text(new Zpl().addBitmap(b, BitmapDataFormat.COMPRESS, false)));
        assertEquals("^XA^GFA,6,6,2,00000000FF00^FS^XZ\r\n", text(new Zpl().addBitmap(b, BitmapDataFormat.ASCII, false)));
    }

    @Test
    public void cpclBarcodeAndColourLinesKeepTheirFieldsAndEnds() {
        Cpcl cpcl = new Cpcl();
        cpcl.addBarcode(Cpcl.COMMAND.BARCODE, Cpcl.CPCLBARCODETYPE.CODE128, 10, 20, 50, "123");
        cpcl.addSetPrintColor(Cpcl.PRINT_COLOR_BLACK);
        cpcl.addBeep(2);
        // BARCODE type width ratio height x y data
        assertEquals("BARCODE 128 2 1 50 10 20 123\r\nSETCOLOR 0\r\nBEEP 2\r\n", text(cpcl));
    }

    @Test
    public void statusRepliesOfEachLanguage() {
        assertTrue(StatusQueryCommand.parse(new byte[]{0x12, 0x12, 0x12}, Instruction.ESC).isReady());
        PrinterState esc = StatusQueryCommand.parse(new byte[]{0x1A, 0x36, 0x72}, Instruction.ESC);
        assertTrue(esc.isPaused() && esc.isCoverOpen() && esc.isPaperOut() && !esc.isError());
        assertNull(StatusQueryCommand.parse(new byte[]{0, 0, 0}, Instruction.ESC));

        PrinterState tspl = StatusQueryCommand.parse(new byte[]{0x25}, Instruction.TSC);
        assertTrue(tspl.isCoverOpen() && tspl.isPaperOut() && tspl.isBusy() && !tspl.isPaused());
        assertTrue(StatusQueryCommand.parse(new byte[]{0x10}, Instruction.TSC).isPaused());

        PrinterState cpcl = StatusQueryCommand.parse(new byte[]{0x03}, Instruction.CPCL);
        assertTrue(cpcl.isBusy() && cpcl.isPaperOut() && !cpcl.isCoverOpen());

        String zpl = "\u0002030,1,1,0240,000,0,0,0,000,0,0,0\u0003\r\n\u0002001,0,1,0,0,2,4,0,00000000,1,000\u0003\r\n"
                + "\u00021234,0\u0003\r\n";
        PrinterState z = StatusQueryCommand.parse(zpl.getBytes(StandardCharsets.US_ASCII), Instruction.ZPL);
        assertTrue(z.isPaperOut() && z.isPaused() && z.isCoverOpen() && !z.isBusy() && !z.isError());
        assertTrue(StatusQueryCommand.parse(zpl.replace("030,1,1", "030,0,0").replace("001,0,1", "001,0,0")
                .getBytes(StandardCharsets.US_ASCII), Instruction.ZPL).isReady());
        assertNull(StatusQueryCommand.parse("junk".getBytes(), Instruction.ZPL));
        assertNull(StatusQueryCommand.parse(null, Instruction.TSC));
    }
}
