/*
 * Writes one batch of titles to Elastic Search while a Hibernate transaction is open, and returns
 * the lowest-bounds offset it was built with as the task's result. Each call starts its own search
 * service and stops it before committing.
 */
package com.sysavio.cms.search.utils;

import com.ericsson.cms.search.ElasticSearchService;
import com.ericsson.cms.search.IElasticSearchService;
import com.sysavio.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Writes titles to Elastic Search, indicating the lowest-bounds offset.
 */
public class TitleToElasticSearchTask implements Callable<Integer> {
  /**
   * The constructor always overwrites this default; because the field is boxed, a null passed in
   * is returned unchanged by call.
   */
  private Integer     lowestOffset                = Integer.MIN_VALUE;

  private List<Title> titles                      = new LinkedList<Title>();

  private int         maxESWriteMillis;

  public TitleToElasticSearchTask(Integer lowestOffset, List<Title> titles, int maxESWriteMillis) {
    setLowestOffset(lowestOffset);
    setTitles(titles);
    setMaxESWriteMillis(maxESWriteMillis);
  }

  public List<Title> getTitles() {
    return titles;
  }

  public void setTitles(List<Title> titles) {
    this.titles = titles;
  }

  public Integer getLowestOffset() {
    return lowestOffset;
  }

  public void setLowestOffset(Integer lowestOffset) {
    this.lowestOffset = lowestOffset;
  }

  public int getMaxESWriteMillis() {
    return maxESWriteMillis;
  }

  public void setMaxESWriteMillis(int maxESWriteMillis) {
    this.maxESWriteMillis = maxESWriteMillis;
  }

  /**
   * Titles are saved one by one in list order; the returned offset is the stored one, not computed
   * from the titles.
   */
  public Integer call() throws Exception {
    IElasticSearchService elasticSearch = new ElasticSearchService();
    elasticSearch.start();
    Session session = HibernateContext.getContext().getCurrentSession();
    Transaction t = session.beginTransaction();
    try {
      for (Title title : titles) {
        elasticSearch.saveTitle(title);
      }
      return lowestOffset;
    } finally {
      elasticSearch.stop();
      t.commit();
    }
  }
}
