package com.sysavio.metadatamanager.util;

import java.util.List;

/**
 * Stand-in for the content platform's custom field data type map: plain, it keeps nothing.
 */
public class DataTypeMappingReader {
    private static final DataTypeMappingReader INSTANCE = new DataTypeMappingReader();

    public static DataTypeMappingReader getInstance() {
        return INSTANCE;
    }

    public void refreshCustomFieldDataTypeMap(List<Object> groups) {
    }
}
