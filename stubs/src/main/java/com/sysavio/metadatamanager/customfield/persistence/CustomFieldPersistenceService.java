package com.sysavio.metadatamanager.customfield.persistence;

import java.util.Collections;
import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the content platform's custom field persistence service: there are no custom field
 * groups here.
 */
public class CustomFieldPersistenceService implements ICustomFieldPersistenceService {
    private static final CustomFieldPersistenceService INSTANCE = new CustomFieldPersistenceService();

    public static ICustomFieldPersistenceService getInstance(ApplicationContext context) {
        return INSTANCE;
    }

    @Override
    public List<Object> getAllGroups() {
        return Collections.emptyList();
    }
}
