/*
 * One callback for each log line the adapter's listeners produce.
 */
package com.kwai.network.maxadapter.feature.base.interf;

/**
 * Where the adapter's listeners write their log lines.
 */
public interface ILogListener {
    void logInfo(String message);
}
