/*
 * Static helpers that start a Spring and Hibernate context, register the title persistence,
 * Elasticsearch and title-manager services in the global ServiceRegistry, and then give the sync
 * code short transactional database calls and bulk Elasticsearch writes for titles.
 * initializeContext must run first, because the other methods look services up in the registry or
 * use the current Hibernate session. closeContext stops the three services by interface. The title
 * persistence service is looked up once and cached in a static field.
 */
package com.ericsson.utils.title;

import com.ericsson.cms.search.ElasticSearchService;
import com.ericsson.cms.search.IElasticSearchService;
import com.sysavio.metadatamanager.ITTVDataModelHandler;
import com.sysavio.metadatamanager.customfield.persistence.CustomFieldPersistenceService;
import com.sysavio.metadatamanager.customfield.persistence.ICustomFieldPersistenceService;
import com.sysavio.metadatamanager.util.DataTypeMappingReader;
import com.sysavio.metadatamanager.util.binder.ECMFAssetToDocConverter;
import com.sysavio.watchpoint.pmm.core.TitlePersistenceException;
import com.sysavio.watchpoint.pmm.dao.hibernate.ApplicationContextHelper;
import com.sysavio.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.title.DefaultTitlePersistenceService;
import com.sysavio.watchpoint.pmm.title.ITitleManager;
import com.sysavio.watchpoint.pmm.title.ITitlePersistenceService;
import com.sysavio.watchpoint.pmm.title.TitleManager;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.TransactionException;
import org.hibernate.query.NativeQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class PersistenceUtil {
    /**
     * Filled on first use by getTitlePersistenceService and kept for as long as the class is
     * loaded; closeContext does not clear it.
     */
    private static ITitlePersistenceService titlePersistenceService;
    private static final Logger logger = LoggerFactory.getLogger(PersistenceUtil.class);

    private PersistenceUtil() {
    }
    /**
     * Each service is registered under its own name before it is started.
     */
    private static void addService(Service service)
    {
        ServiceRegistry.getDefault().register(service.getServiceName(), service);
        service.start();
    }
    public static void closeContext() {
        stopService(IElasticSearchService.class);
        stopService(ITitleManager.class);
        stopService(ITitlePersistenceService.class);
    }

    /**
     * The service is looked up by interface class; a missing service is skipped, and any exception
     * is printed and swallowed so the remaining services still get stopped.
     */
    private static void stopService(Class claz) {
        try {
            Service service = (Service) ServiceRegistry.getDefault().lookup(claz);
            if (service != null) {
                service.stop();
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * The order matters: the Spring context supplies the session factory for the converter and the
     * data-model bean for the persistence service, and Hibernate must be initialized before a
     * session can be opened for the custom field map.
     */
    public static void initializeContext(String[] configFiles) {

        // Initialize context with configuration from spring config files
        ApplicationContextHelper helper = ApplicationContextHelper.getInstance(configFiles);
        ApplicationContext context = helper.getContext();

        HibernateContext.getContext().initializeContext();

        // Initialize ECMF converter
        ECMFAssetToDocConverter.init(ApplicationContextHelper.getInstance().getSessionFactory());

        // Initialize services
        ITTVDataModelHandler assetDataModelHandler = (ITTVDataModelHandler) context.getBean("TTVSpecHandler");
        addService(new DefaultTitlePersistenceService(assetDataModelHandler));
        ElasticSearchService esService = new ElasticSearchService();
        esService.setCacheAssetsRequiringFiles(true); // Cache assets requiring files
        addService(esService);
        addService(new TitleManager());

        // Initialize the custom field data type map
        Session session = HibernateContext.getContext().getCurrentSession();
        // The commit sits in finally, so it runs even when reading the custom field groups throws;
        // that exception still propagates afterwards.
        Transaction trans = session.beginTransaction();
        try {
            DataTypeMappingReader dt = DataTypeMappingReader.getInstance();
            ICustomFieldPersistenceService cfs = CustomFieldPersistenceService.getInstance(context);
            dt.refreshCustomFieldDataTypeMap(cfs.getAllGroups());
        } finally {
            trans.commit();
        }

    }

    /**
     * Any exception rolls the transaction back and propagates to the caller, so that no caller
     * goes on without its id files.
     */
    public static void saveTitleIds(int numShards, int batchSize, Date fromDate, String specificTitleIds, String contentClass) {
        Session session = HibernateContext.getContext().getCurrentSession();
        // The transaction is read before beginTransaction, so trans is not null in the finally
        // block even if beginning the transaction fails.
        Transaction trans = session.getTransaction();
        try {
            trans = session.beginTransaction();
            // doWork passes the session's JDBC connection to SaveTitleIdsWork and runs it inside
            // the open transaction.
            session.doWork(new SaveTitleIdsWork(numShards, batchSize, fromDate, specificTitleIds, contentClass));
            trans.commit();
        } catch (TransactionException te) {
            logger.info("Fail to commit saveTitleIds() transaction, going to rollack transaction. The commit exception:" + te.getMessage());
            trans.rollback();
            throw te;
        } finally {
            if (trans.isActive()) {
                trans.rollback();
            }
        }
    }

    public static Long getContentClassId(String name) {
            BigDecimal id = null;
            Session session = HibernateContext.getContext().getCurrentSession();
            Transaction trans = session.getTransaction();
            try {
                trans = session.beginTransaction();
                // The id column comes back as a BigDecimal from the native query and is changed to
                // a Long below.
                NativeQuery<BigDecimal> sqlQuery =  session.createSQLQuery("select id from pmm_content_class where name = :name");
                sqlQuery.setParameter("name", name);
                id = sqlQuery.uniqueResult();
                trans.commit();
            } catch (TransactionException te) {
                logger.error("Could not get the content class "+name, te);
                trans.rollback();
            }
        // No matching row gives null; an id of 42 gives 42L.
        if(id==null){
            return null;
        }
        return id.longValue();
    }

    /**
     * Returns null when the persistence service throws TitlePersistenceException, after logging
     * that the title is skipped; any other exception propagates.
     */
    public static Title getTitleFromDB(long titleId) {
        Title title = null;

        try {
            title = getTitlePersistenceService().get(titleId);
        } catch(TitlePersistenceException ex) {
            logger.warn(String.format("Skipping title %d, error: %s.", titleId, ex.getMessage()));
        }

        return title;
    }

    public static List<Title> getTitleList(List<Long> titleIds) {
        return getTitlePersistenceService().list(titleIds);
    }

    /**
     * The Elasticsearch service is looked up on every call, and its int result is passed back
     * unchanged; exceptions go to the caller.
     */
    public static int saveTitleInElasticSearch(List<Title> titles) throws Exception {
        IElasticSearchService esService = (IElasticSearchService) ServiceRegistry.getDefault().lookup(IElasticSearchService.class);
        return esService.saveTitleInBulk(titles);
    }

    public static int removeTitleInElasticSearch(List<Title> titles) throws Exception {
        IElasticSearchService esService = (IElasticSearchService) ServiceRegistry.getDefault().lookup(IElasticSearchService.class);
        return esService.deleteTitleInBulk(titles);
    }

    private static ITitlePersistenceService getTitlePersistenceService() {
        // If the registry returns null, the field stays null and the lookup is tried again on the
        // next call.
        if (titlePersistenceService == null) {
            titlePersistenceService = (ITitlePersistenceService)
                    ServiceRegistry.getDefault().lookup(ITitlePersistenceService.class);
        }
        return titlePersistenceService;
    }
}
