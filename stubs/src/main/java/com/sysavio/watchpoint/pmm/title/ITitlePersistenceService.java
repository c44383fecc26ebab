package com.sysavio.watchpoint.pmm.title;

import com.sysavio.watchpoint.pmm.core.TitlePersistenceException;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.List;

/**
 * Stand-in for the content platform's title persistence service.
 */
public interface ITitlePersistenceService {
    Title get(long titleId) throws TitlePersistenceException;

    List<Title> list(List<Long> titleIds);
}
