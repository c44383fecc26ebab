/*
 * Static helpers for a title sync tool. They register and start the title persistence,
 * Elasticsearch and title manager services, initialize Hibernate and load custom field data type
 * mappings. They then load single titles, save or delete title lists in Elasticsearch in bulk, and
 * save title ids inside a transaction. The lookup methods find their services in the default
 * ServiceRegistry, so initializeContext must run first. closeContext stops the three services
 * afterwards.
 */
package com.ericsson.utils.title;

import com.ericsson.cms.search.ElasticSearchService;
import com.ericsson.cms.search.IElasticSearchService;
import com.sysavio.metadatamanager.ITTVDataModelHandler;
import com.sysavio.metadatamanager.customfield.persistence.CustomFieldPersistenceService;
import com.sysavio.metadatamanager.customfield.persistence.ICustomFieldPersistenceService;
import com.sysavio.metadatamanager.util.DataTypeMappingReader;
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

import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.TransactionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class PersistenceUtil {

    private static ITitlePersistenceService titlePersistenceService;

    private static final Logger logger = LoggerFactory.getLogger(PersistenceUtil.class);

    private PersistenceUtil() {

    }

    /**
     * Each service is registered before it is started, so services start in the order
     * initializeContext adds them.
     */
    private static void addService(Service service) {
        ServiceRegistry.getDefault().register(service.getServiceName(), service);
        service.start();

    }

    /**
     * Stop all services
     */
    public static void closeContext() {
        stopService(IElasticSearchService.class);
        stopService(ITitleManager.class);
        stopService(ITitlePersistenceService.class);

    }

    /**
     * Lookup or stop failures are printed and swallowed, so one failing service does not keep
     * closeContext from stopping the rest.
     */
    private static void stopService(Class claz) {
        try {
            Service service = (Service) ServiceRegistry.getDefault().lookup(claz);
            if (service != null) {
                service.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Register the services and initialize the Hibernate context
     */
    public static void initializeContext(String[] configFiles) {

        // The Spring context built from the given config files supplies the data model handler
        // bean that the title persistence service is constructed with.
        ApplicationContextHelper helper = ApplicationContextHelper.getInstance(configFiles);
        ApplicationContext context = helper.getContext();
        ITTVDataModelHandler assetDataModelHandler = (ITTVDataModelHandler) context.getBean("TTVSpecHandler");
        addService(new DefaultTitlePersistenceService(assetDataModelHandler));

        ElasticSearchService esService = new ElasticSearchService();
        esService.setCacheAssetsRequiringFiles(true);
        addService(esService);
        addService(new TitleManager());
        // Hibernate must be initialized before the current session is requested below.
        HibernateContext.getContext().initializeContext();

        // Initialize the DataType mapping here
        Session session = HibernateContext.getContext().getCurrentSession();
        // The custom field groups are read inside a transaction, which the finally block commits
        // whether or not the refresh throws.
        Transaction trans = session.beginTransaction();
        try {
            // refresh the custom field data type mappings here
            DataTypeMappingReader dt = DataTypeMappingReader.getInstance();
            ICustomFieldPersistenceService cfs = CustomFieldPersistenceService.getInstance(context);
            dt.refreshCustomFieldDataTypeMap(cfs.getAllGroups());
        } finally {
            trans.commit();
        }
    }

    /**
     * Save title ids within a transaction using a SaveTitleIdsWork.
     */
    public static void saveTitleIds(int numShards, int batchSize, Date fromDate, String specificTitleIds) {
        Session session = HibernateContext.getContext().getCurrentSession();
        // Taking the current transaction first gives the finally block a non-null reference even
        // if beginTransaction throws.
        Transaction trans = session.getTransaction();

        try {
            trans = session.beginTransaction();
            // All the id-saving work runs through the session's JDBC connection inside this one
            // transaction.
            session.doWork(new SaveTitleIdsWork(numShards, batchSize, fromDate, specificTitleIds));

            trans.commit();

        } catch (TransactionException te) {
            // A failed commit is logged, rolled back and rethrown to the caller.
            logger.info("Fail to commit saveTitleIds() transaction, going to rollack transaction. The commit exception:"
                    + te.getMessage());
            trans.rollback();
            throw te;
        } finally {
            // Any other exception ends the transaction too, before it reaches the caller.
            if (trans.isActive()) {
                trans.rollback();
            }
        }

    }

    /**
     * Get title information from database.
     * 
     * @param titleId
     * @return the title, or null if it could not be loaded
     */
    public static Title getTitleFromDB(long titleId) {
        try {
            // The persistence service is resolved lazily on first use, so this works only after
            // initializeContext has registered it.
            return getTitlePersistenceService().get(titleId);

        } catch (TitlePersistenceException ex) {
            // A load failure is logged and turned into null, letting the caller skip that title
            // and carry on.
            logger.info("Skipping title " + titleId + ", error:" + ex.getMessage());
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * Save title to ES in bulk mode
     * 
     * @param titles
     * @throws Exception
     */
    public static int saveTitleInElasticSearch(List<Title> titles) throws Exception {
        IElasticSearchService esService = (IElasticSearchService) ServiceRegistry
                .getDefault().lookup(IElasticSearchService.class);
        // The returned count comes straight from the bulk save call.
        return esService.saveTitleInBulk(titles);
    }

    /**
     * Remove titles from ES in bulk mode
     * 
     * @param titles
     * @throws Exception
     */
    public static int removeTitleInElasticSearch(List<Title> titles) throws Exception {
        IElasticSearchService esService = (IElasticSearchService) ServiceRegistry
                .getDefault().lookup(IElasticSearchService.class);
        // The returned count comes straight from the bulk delete call.
        return esService.deleteTitleInBulk(titles);
    }

    /**
     * Get titlePersistenceService instance
     */
    private static ITitlePersistenceService getTitlePersistenceService() {
        // The registry lookup happens once, and later calls reuse the cached service.
        if (titlePersistenceService == null) {
            titlePersistenceService = (ITitlePersistenceService) ServiceRegistry.getDefault().lookup(
                    ITitlePersistenceService.class);
        }

        return titlePersistenceService;
    }

}
