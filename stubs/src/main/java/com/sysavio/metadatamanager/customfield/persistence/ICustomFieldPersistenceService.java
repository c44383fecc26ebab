package com.sysavio.metadatamanager.customfield.persistence;

import java.util.List;

/**
 * Stand-in for the content platform's custom field persistence service.
 */
public interface ICustomFieldPersistenceService {
    List<Object> getAllGroups();
}
