package com.sysavio.metadatamanager;

/**
 * Stand-in for the content platform's data model handler contract.
 */
public interface ITTVDataModelHandler {
}
