/*
 * Turns one label image into printer command objects for one of four printer languages, chosen by
 * the config's instruction setting. buildCommands scales the bitmap to the label size in dots,
 * rotates it if the config asks, and passes the result to the matching per-language builder; each
 * builder returns a list of command objects meant to be sent in list order. When slicing is on and
 * the image is taller than 720 rows, the ESC builder, and the TSPL and ZPL builders on continuous
 * paper, cut it into horizontal strips with splitBitmap. The TSPL and ZPL strip paths recycle each
 * strip after adding it.
 */
package com.prideza.sdk2;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.prideza.sdk2.command.Cpcl;
import com.prideza.sdk2.command.EscCommand;
import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.command.Zpl;
import com.prideza.sdk2.command.zpl.BitmapDataFormat;
import com.prideza.sdk2.command.zpl.LengthUnit;
import com.prideza.sdk2.model.Dpi;
import com.prideza.sdk2.model.PaperType;
import com.prideza.sdk2.model.PrintMode;
import com.prideza.sdk2.model.TearMode;

import java.util.ArrayList;
import java.util.List;

public abstract class PrintCommandBuilder {

    /**
     * Returns an empty list if the instruction matches none of the four cases. Callers should
     * treat an empty result as nothing to print.
     */
    public static List buildCommands(PrinterConfig config, Bitmap bitmap, int copies) {
        // Converts label size to dots at 8 dots per unit for 203 dpi and 12 otherwise, e.g. a 50
        // by 30 label at 203 dpi becomes 400 by 240 dots.
        int printWidth = config.getDpi() == Dpi.DPI_203 ? config.getLabelWidth() * 8 : config.getLabelWidth() * 12;
        int printHeight = config.getDpi() == Dpi.DPI_203 ? config.getLabelHeight() * 8 : config.getLabelHeight() * 12;
        Bitmap resize = BitmapUtils.resize(bitmap, printWidth, printHeight);
        // Rotation happens after resizing, so a 90 degree turn swaps the sides: 400 by 240 becomes
        // 240 by 400, and every builder below sizes its output from the rotated bitmap.
        if (config.getRotation() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(config.getRotation());
            resize = Bitmap.createBitmap(resize, 0, 0, resize.getWidth(), resize.getHeight(), matrix, true);
        }

        List commands = new ArrayList();
        switch (config.getInstruction()) {
            case ESC:
                commands = buildEscCommands(config, resize, copies);
                break;
            case TSC:
                commands = buildTsplCommands(config, resize, copies);
                break;
            case CPCL:
                commands = buildCpclCommands(config, resize, copies);
                break;
            case ZPL:
                commands = buildZplCommands(config, resize, copies);
                break;
        }
        return commands;
    }

    /**
     * Builds a single CPCL command holding the whole page; copies go into the header line rather
     * than repeating the command.
     */
    public static List buildCpclCommands(PrinterConfig config, Bitmap resize, int copies) {
        List commands = new ArrayList();
        Cpcl cpcl = new Cpcl();
        if (config.getDpi() == Dpi.DPI_203) {
            // The header carries the x offset, the resolution pair, the page height in dots taken
            // from the bitmap, and the copy count, so the bitmap must already be final before this
            // line.
            cpcl.addData("\r\n! " + config.getxOffset() + " 200 200 " + resize.getHeight() + " " + copies + "\r\n");
            cpcl.addPagewidth(resize.getWidth());
        } else {
            cpcl.addData("\r\n! " + config.getxOffset() + " " + 300 + " " + 300 + " " + resize.getHeight() + " " + copies + "\r\n");
            cpcl.addPagewidth(resize.getWidth());
        }
        // The speed is truncated to an int here, while the TSPL builder writes it as returned.
        cpcl.addData("SPEED " + (int) config.getSpeed() + "\r\n");
        if (config.isBeep()) {
            cpcl.addBeep(100);
        }

        cpcl.addJustification(Cpcl.ALIGNMENT.CENTER);
        // Justification is set to center before the bitmap is added, so the image is drawn
        // relative to that alignment.
        cpcl.addBitmap(0, 0, resize, config.isCompressBitmap(), config.isBitmapShake());
        cpcl.addPrint();
        commands.add(cpcl);
        return commands;
    }

    /**
     * Builds one ESC command and adds that same object to the list once per copy, so a change to
     * it affects every entry; copies of zero or less give an empty list.
     */
    public static List buildEscCommands(PrinterConfig config, Bitmap resize, int copies) {
        List commands = new ArrayList();
        EscCommand esc = new EscCommand();
        esc.addInitializePrinter();
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        // The paper-type step comes before the image data; interval paper adds nothing here.
        if (config.getPaperType() == PaperType.PAPER_TYPE_CONTINUOUS) {
            esc.addPrintAndLineFeed();
        } else if (config.getPaperType() == PaperType.PAPER_TYPE_BLACK_LINE) {
            byte[] ff = new byte[]{0x1d, 0x0c};
            esc.addData(ff);
        }
        // Only images taller than 720 rows are cut, into 100-row strips appended in top-to-bottom
        // order to the same command.
        if (config.isSlice() && resize.getHeight() > 720) {
            List<Bitmap> splitBitmaps = splitBitmap(resize, 100);
            for (Bitmap splitBitmap : splitBitmaps) {
                esc.addBitmap(splitBitmap, splitBitmap.getWidth(), config.isBitmapShake());
            }
        } else {
            esc.addBitmap(resize, resize.getWidth(), config.isBitmapShake());
        }
        if (config.getTearMode() == TearMode.CUT) {
            esc.addCutAndFeedPaper((byte) 0x00);
        }
        if (config.isBeep()) {
            esc.addSound((byte) 0x32, (byte) 0x0A);
        }
        for (int i = 0; i < copies; i++) {
            commands.add(esc);
        }
        return commands;
    }

    /**
     * Cuts the image into strips of splitHeight rows, all but the last exactly that tall;
     * splitHeight must be positive or the division throws.
     */
    public static List<Bitmap> splitBitmap(Bitmap sourceBitmap, int splitHeight) {
        List<Bitmap> list = new ArrayList<>();
        // Rounds the strip count up, e.g. 250 rows with 100-row strips gives 250 / 100 + 1 = 3
        // strips, while 300 rows gives exactly 3.
        int height = sourceBitmap.getHeight() % splitHeight == 0 ? sourceBitmap.getHeight() / splitHeight : (sourceBitmap.getHeight()) / splitHeight + 1;
        for (int i = 0; i < height; i++) {
            // The last strip takes whatever rows remain, so in the 250-row example it is 250 - 200
            // = 50 rows tall.
            Bitmap bitmap = Bitmap.createBitmap(sourceBitmap, 0, splitHeight * i, sourceBitmap.getWidth(), i == height - 1 ? sourceBitmap.getHeight() - splitHeight * i : splitHeight, null, false);
            list.add(bitmap);
        }
        return list;
    }

    /**
     * Builds TSPL commands either as one full-label job or, for tall continuous images with
     * slicing on, as one command per 144-row strip.
     */
    public static List buildTsplCommands(PrinterConfig config, Bitmap resize, int copies) {
        List commands = new ArrayList();
        // Compression only changes the bitmap mode; both modes overwrite the area the image
        // covers.
        Tspl.BITMAP_MODE mode = config.isCompressBitmap() ? Tspl.BITMAP_MODE.OVERWRITE_COMPRESS : Tspl.BITMAP_MODE.OVERWRITE;
        // Past 720 rows with 144-row strips there are at least six strips (721 rows gives 5 of 144
        // plus 1), so the first and last strips handled below are always different bitmaps.
        if (config.isSlice() && resize.getHeight() > 720 && config.getPaperType() == PaperType.PAPER_TYPE_CONTINUOUS) {
            List<Bitmap> splitBitmaps = splitBitmap(resize, 144);
            // The first strip carries the full setup (gap, density, reference point, speed) and
            // switches cutter, tear and peel off so no cut or tear happens between strips.
            Bitmap bitmap = splitBitmaps.get(0);
            Tspl tspl = new Tspl();
            if (config.getDpi() == Dpi.DPI_203) {
                tspl.addSize(bitmap.getWidth() / 8, bitmap.getHeight() / 8);
            } else {
                tspl.addSize(bitmap.getWidth() / 12, bitmap.getHeight() / 12);
            }
            tspl.addCls();
            if (config.getPaperType() == PaperType.PAPER_TYPE_CONTINUOUS) {
                tspl.addGap(0);
            } else if (config.getPaperType() == PaperType.PAPER_TYPE_INTERVAL) {
                tspl.addGap(config.getGap());
            } else {
                tspl.addBlineGap(config.getBlackLineHeight());
            }
            tspl.addData("DENSITY " + config.getDensity() + "\r\n");
            tspl.addReference(config.getxOffset(), config.getyOffset());
            tspl.addData("SET CUTTER OFF\r\n");
            tspl.addData("SET TEAR OFF\r\n");
            tspl.addData("SET PEEL OFF\r\n");
            tspl.addData("SPEED " + config.getSpeed() + "\r\n");
            tspl.addBitmap(0, 0, bitmap, bitmap.getWidth(), mode, config.isBitmapShake());
            tspl.addPrint(1);
            commands.add(tspl);
            // Each strip is recycled right after its command is built, which works only if the
            // command has already taken the pixel data it needs.
            bitmap.recycle();

            for (int i = 0; i < splitBitmaps.size(); i++) {
                // Middle strips get only size, clear, x reference and image, reusing the setup
                // sent with the first strip; indexes 0 and the last are skipped because they are
                // handled separately.
                if (i != 0 && i != splitBitmaps.size() - 1) {
                    Bitmap nBitmap = splitBitmaps.get(i);
                    Tspl nTspl = new Tspl();
                    if (config.getDpi() == Dpi.DPI_203) {
                        nTspl.addSize(nBitmap.getWidth() / 8, nBitmap.getHeight() / 8);
                    } else {
                        nTspl.addSize(nBitmap.getWidth() / 12, nBitmap.getHeight() / 12);
                    }
                    nTspl.addCls();
                    nTspl.addReference(config.getxOffset(), 0);
                    nTspl.addBitmap(0, 0, nBitmap, nBitmap.getWidth(), mode, config.isBitmapShake());
                    nTspl.addPrint(1);
                    commands.add(nTspl);
                    nBitmap.recycle();
                }
            }
            // Only the last strip applies the configured tear mode, so any cut, peel or tear acts
            // once at the end of the whole image.
            Bitmap lastBitmap = splitBitmaps.get(splitBitmaps.size() - 1);
            Tspl lastTspl = new Tspl();
            if (config.getDpi() == Dpi.DPI_203) {
                lastTspl.addSize(lastBitmap.getWidth() / 8, lastBitmap.getHeight() / 8);
            } else {
                lastTspl.addSize(lastBitmap.getWidth() / 12, lastBitmap.getHeight() / 12);
            }
            lastTspl.addCls();
            lastTspl.addReference(config.getxOffset(), 0);
            // A tear mode outside these four cases leaves cutter, tear and peel settings
            // unchanged.
            switch (config.getTearMode()) {
                case CUT:
                    lastTspl.addData("SET TEAR OFF\r\n");
                    lastTspl.addData("SET PEEL OFF\r\n");
                    lastTspl.addData("SET CUTTER 1\r\n");
                    break;
                case CUT_END:
                    lastTspl.addData("SET TEAR OFF\r\n");
                    lastTspl.addData("SET PEEL OFF\r\n");
                    lastTspl.addData("SET CUTTER BATCH\r\n");
                    break;
                case PEEL:
                    lastTspl.addData("SET TEAR OFF\r\n");
                    lastTspl.addData("SET PEEL ON\r\n");
                    lastTspl.addData("SET CUTTER OFF\r\n");
                    break;
                case TEAR:
                    lastTspl.addData("SET TEAR ON\r\n");
                    lastTspl.addData("SET PEEL OFF\r\n");
                    lastTspl.addData("SET CUTTER OFF\r\n");
                    break;
            }
            lastTspl.addBitmap(0, 0, lastBitmap, lastBitmap.getWidth(), mode, config.isBitmapShake());
            lastTspl.addPrint(1);
            commands.add(lastTspl);
            lastBitmap.recycle();
        } else {
            // The single-command path prints the whole image and passes copies to the print
            // command, unlike the strip path, which prints each strip once.
            Tspl tspl = new Tspl();
            if (config.getDpi() == Dpi.DPI_203) {
                tspl.addSize(resize.getWidth() / 8, resize.getHeight() / 8);
            } else {
                tspl.addSize(resize.getWidth() / 12, resize.getHeight() / 12);
            }
            tspl.addCls();
            if (config.isBeep()) {
                tspl.addSound(0x32, 0x0a);
            }
            tspl.addData("DENSITY " + config.getDensity() + "\r\n");
            tspl.addData("SPEED " + config.getSpeed() + "\r\n");
            if (config.getPaperType() == PaperType.PAPER_TYPE_CONTINUOUS) {
                tspl.addGap(0);
            } else if (config.getPaperType() == PaperType.PAPER_TYPE_INTERVAL) {
                tspl.addGap(config.getGap());
            } else {
                // Black-line paper is written as a raw BLINE line in mm here, while the strip path
                // uses addBlineGap.
                tspl.addData("BLINE " + config.getBlackLineHeight() + " mm,0 mm\r\n");
            }
            tspl.addReference(config.getxOffset(), config.getyOffset());
            switch (config.getTearMode()) {
                case CUT:
                    tspl.addData("SET TEAR OFF\r\n");
                    tspl.addData("SET PEEL OFF\r\n");
                    tspl.addData("SET CUTTER 1\r\n");
                    break;
                case CUT_END:
                    tspl.addData("SET TEAR OFF\r\n");
                    tspl.addData("SET PEEL OFF\r\n");
                    tspl.addData("SET CUTTER BATCH\r\n");
                    break;
                case PEEL:
                    tspl.addData("SET TEAR OFF\r\n");
                    tspl.addData("SET PEEL ON\r\n");
                    tspl.addData("SET CUTTER OFF\r\n");
                    break;
                case TEAR:
                    tspl.addData("SET TEAR ON\r\n");
                    tspl.addData("SET PEEL OFF\r\n");
                    tspl.addData("SET CUTTER OFF\r\n");
                    break;
            }
            tspl.addBitmap(0, 0, resize, resize.getWidth(), mode, config.isBitmapShake());
            tspl.addPrint(copies);
            commands.add(tspl);
        }
        return commands;
    }

    /**
     * Builds two ZPL commands: the first holds the label setup (format, size in dots, density,
     * offset, speed, mode, paper), and the second holds the image and the copy count.
     */
    public static List buildZplCommands(PrinterConfig config, Bitmap resize, int copies) {
        List commands = new ArrayList();
        Zpl zpl = new Zpl();
        zpl
                .setCommandFormatDelimiter((byte) ',')
                .setCleanUpAfterPrint(true)
                .setCodeValidation(false)
                .setDefaultFont('0', 30, 40)
                .setHorizontalMirror(false)
                .setVerticalReverse(false)
                .setGlobalLengthUnit(LengthUnit.DOT)
                .setSize(resize.getWidth(), resize.getHeight())
                .setDensity(config.getDensity())
                .setOffset(config.getxOffset(), config.getyOffset())
                .setSpeed((int) config.getSpeed());
        // Any print mode other than direct thermal is sent as thermal transfer.
        if (config.getPrintMode() == PrintMode.DIRECT_THERMAL) {
            zpl.setPrintMode(com.prideza.sdk2.command.zpl.PrintMode.DIRECT_THERMAL);
        } else {
            zpl.setPrintMode(com.prideza.sdk2.command.zpl.PrintMode.THERMAL_TRANSFER);
        }
        // Tear mode is turned on only for TEAR, and only then is a tear offset of 20 set.
        zpl.setTearMode(config.getTearMode() == TearMode.TEAR);
        if (config.getTearMode() == TearMode.TEAR) {
            zpl.setTearOffset(20);
        }
        // Unknown paper types fall back to AUTO; only black-line paper adds a feed to the black
        // line after printing.
        if (config.getPaperType() == PaperType.PAPER_TYPE_CONTINUOUS) {
            zpl.setPaperType(com.prideza.sdk2.command.zpl.PaperType.CONTINUOUS, 0);
        } else if (config.getPaperType() == PaperType.PAPER_TYPE_INTERVAL) {
            zpl.setPaperType(com.prideza.sdk2.command.zpl.PaperType.GAP, config.getGap());
        } else if (config.getPaperType() == PaperType.PAPER_TYPE_BLACK_LINE) {
            zpl.setPaperType(com.prideza.sdk2.command.zpl.PaperType.BLACKLINE, config.getBlackLineHeight());
            zpl.setFeedToBlackLineAfterPrint();
        } else {
            zpl.setPaperType(com.prideza.sdk2.command.zpl.PaperType.AUTO, 0);
        }
        commands.add(zpl);
        // Strips are used only on continuous paper, where the whole image goes into one command
        // rather than one command per strip.
        if (config.isSlice() && resize.getHeight() > 720 && config.getPaperType() == PaperType.PAPER_TYPE_CONTINUOUS) {
            List<Bitmap> splitBitmaps = splitBitmap(resize, 144);
            Zpl bitmapCmd = new Zpl();
            bitmapCmd.moveTo(0, 0);
            int curHeight = 0;
            for (int i = 0; i < splitBitmaps.size(); i++) {
                Bitmap bitmap = splitBitmaps.get(i);
                // Each strip is placed at the running sum of the heights above it, e.g. 144-row
                // strips land at y = 0, 144, 288, and so on, which rebuilds the original image.
                bitmapCmd.moveTo(0, curHeight);
                curHeight += bitmap.getHeight();
                bitmapCmd.addBitmap(bitmap, config.isCompressBitmap() ? BitmapDataFormat.COMPRESS : BitmapDataFormat.ASCII, config.isBitmapShake());
                bitmap.recycle();
            }
            bitmapCmd.setPrintCount(copies);
            commands.add(bitmapCmd);
        } else {
            Zpl bitmapCmd = new Zpl();
            bitmapCmd.moveTo(0, 0);
            bitmapCmd.addBitmap(resize, config.isCompressBitmap() ? BitmapDataFormat.COMPRESS : BitmapDataFormat.ASCII, config.isBitmapShake());
            bitmapCmd.setPrintCount(copies);
            commands.add(bitmapCmd);
        }
        return commands;
    }

}
