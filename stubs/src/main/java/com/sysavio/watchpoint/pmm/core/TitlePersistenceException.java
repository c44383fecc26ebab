package com.sysavio.watchpoint.pmm.core;

/**
 * Stand-in for the content platform's error when a title cannot be loaded.
 */
public class TitlePersistenceException extends Exception {
    public TitlePersistenceException(String message) {
        super(message);
    }
}
