package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.Instruction;

import java.nio.charset.StandardCharsets;

/**
 * Prints the printer's self-test page. ESC: GS ( A 2 0 0 2 (status print on roll paper);
 * TSPL: SELFTEST; CPCL: the SGD do of device.printconfig; ZPL: ~WC (configuration label).
 */
public class SelfTestCommand extends Cmd {

    public SelfTestCommand(Instruction instruction) {
        switch (instruction) {
            case ESC:
                addData(new byte[]{0x1d, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02});
                break;
            case TSC:
                addData("SELFTEST\r\n".getBytes(StandardCharsets.US_ASCII));
                break;
            case CPCL:
                addData("! U1 do \"device.printconfig\" \"\"\r\n".getBytes(StandardCharsets.US_ASCII));
                break;
            case ZPL:
                addData("~WC\r\n".getBytes(StandardCharsets.US_ASCII));
                break;
        }
    }
}
