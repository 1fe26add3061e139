package com.torbenix.ejoysdk.ejoylog;

/**
 * One item of the log queue: a line to write, or a flush or scroll request.
 */
class EjoyLogModel {

    enum LogAction {
        WRITE, FLUSH, SCROLL
    }

    LogAction action;

    EjoyLogWriteAction writeAction;
}
