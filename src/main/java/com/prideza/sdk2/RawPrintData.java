package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;

/**
 * Raw bytes sent as one command. The reply is awaited for timeMillis; the last command of a job
 * (isEnd) collects every reply chunk until that timeout instead of taking the first one.
 */
public class RawPrintData extends Cmd {

    public RawPrintData(byte[] content, int timeMillis, boolean isEnd) {
        addData(content);
        setResponseTimeout(timeMillis);
        setReadUntilTimeout(isEnd);
    }
}
