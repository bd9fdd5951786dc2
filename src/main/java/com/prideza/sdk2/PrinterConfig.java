package com.prideza.sdk2;

import com.prideza.sdk2.model.Dpi;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PaperType;
import com.prideza.sdk2.model.PrintMode;
import com.prideza.sdk2.model.TearMode;

/**
 * Settings for printing a bitmap. Label width, height, gap and black-line height are in mm,
 * offsets in dots, rotation in degrees. bitmapShake dithers the image instead of a plain
 * threshold, and slice sends images taller than 720 dots in strips.
 */
public class PrinterConfig {
    private Instruction instruction = Instruction.TSC;
    private Dpi dpi = Dpi.DPI_203;
    private int labelWidth = 40;
    private int labelHeight = 30;
    private int rotation = 0;
    private int xOffset = 0;
    private int yOffset = 0;
    private float speed = 4;
    private int density = 8;
    private int gap = 2;
    private int blackLineHeight = 2;
    private PaperType paperType = PaperType.PAPER_TYPE_INTERVAL;
    private TearMode tearMode = TearMode.TEAR;
    private PrintMode printMode = PrintMode.DIRECT_THERMAL;
    private boolean beep = false;
    private boolean slice = false;
    private boolean bitmapShake = false;
    private boolean compressBitmap = false;

    public PrinterConfig() {
    }

    public Instruction getInstruction() {
        return instruction;
    }

    public void setInstruction(Instruction instruction) {
        this.instruction = instruction;
    }

    public Dpi getDpi() {
        return dpi;
    }

    public void setDpi(Dpi dpi) {
        this.dpi = dpi;
    }

    public int getLabelWidth() {
        return labelWidth;
    }

    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
    }

    public int getLabelHeight() {
        return labelHeight;
    }

    public void setLabelHeight(int labelHeight) {
        this.labelHeight = labelHeight;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getxOffset() {
        return xOffset;
    }

    public void setxOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public int getyOffset() {
        return yOffset;
    }

    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getDensity() {
        return density;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public int getBlackLineHeight() {
        return blackLineHeight;
    }

    public void setBlackLineHeight(int blackLineHeight) {
        this.blackLineHeight = blackLineHeight;
    }

    public PaperType getPaperType() {
        return paperType;
    }

    public void setPaperType(PaperType paperType) {
        this.paperType = paperType;
    }

    public TearMode getTearMode() {
        return tearMode;
    }

    public void setTearMode(TearMode tearMode) {
        this.tearMode = tearMode;
    }

    public PrintMode getPrintMode() {
        return printMode;
    }

    public void setPrintMode(PrintMode printMode) {
        this.printMode = printMode;
    }

    public boolean isBeep() {
        return beep;
    }

    public void setBeep(boolean beep) {
        this.beep = beep;
    }

    public boolean isSlice() {
        return slice;
    }

    public void setSlice(boolean slice) {
        this.slice = slice;
    }

    public boolean isBitmapShake() {
        return bitmapShake;
    }

    public void setBitmapShake(boolean bitmapShake) {
        this.bitmapShake = bitmapShake;
    }

    public boolean isCompressBitmap() {
        return compressBitmap;
    }

    public void setCompressBitmap(boolean compressBitmap) {
        this.compressBitmap = compressBitmap;
    }
}
