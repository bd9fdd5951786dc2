package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.Instruction;

import java.nio.charset.StandardCharsets;

/**
 * The model name query of each language. ESC: GS I 67 (printer name); TSPL: ~!T; CPCL: the SGD
 * getvar of device.product_name; ZPL: ~HI.
 */
public class ModelQueryCommand extends Cmd {

    public ModelQueryCommand(Instruction instruction) {
        switch (instruction) {
            case ESC:
                addData(new byte[]{0x1d, 0x49, 0x43});
                break;
            case TSC:
                addData("~!T\r\n".getBytes(StandardCharsets.US_ASCII));
                break;
            case CPCL:
                addData("! U1 getvar \"device.product_name\"\r\n".getBytes(StandardCharsets.US_ASCII));
                break;
            case ZPL:
                addData("~HI\r\n".getBytes(StandardCharsets.US_ASCII));
                break;
        }
    }
}
