package com.sysavio.metadatamanager;

/**
 * Stand-in for the content platform's data model handler, the class of the TTVSpecHandler bean.
 */
public class TTVDataModelHandler implements ITTVDataModelHandler {
}
