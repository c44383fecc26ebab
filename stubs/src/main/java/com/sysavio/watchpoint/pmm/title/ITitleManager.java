package com.sysavio.watchpoint.pmm.title;

/**
 * Stand-in for the content platform's title manager contract.
 */
public interface ITitleManager {
}
