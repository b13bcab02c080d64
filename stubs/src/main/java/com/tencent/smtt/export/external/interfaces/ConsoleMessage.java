/*
 * Stand-in for Tencent X5 (TBS) com.tencent.smtt.export.external.interfaces.ConsoleMessage, which the Maven
 * registry does not serve: a message the page wrote to its console.
 */
package com.tencent.smtt.export.external.interfaces;

public interface ConsoleMessage {
    /** The levels of android.webkit.ConsoleMessage.MessageLevel, by the same names. */
    enum MessageLevel { TIP, LOG, WARNING, ERROR, DEBUG }

    MessageLevel messageLevel();

    String message();
}
