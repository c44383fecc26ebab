/*
 * Sets up the title persistence and Elasticsearch services for a standalone tool, shuts them down
 * again, and offers static shortcuts to them. initializeContext loads a Spring context from the
 * given config files, registers and starts three services in the default ServiceRegistry,
 * initializes Hibernate and refreshes the custom field data type map. The read, save and remove
 * methods look those services up in the registry, so initializeContext has to run before them.
 * closeContext stops the three services by interface, and saveTitleIds runs its database work
 * inside its own Hibernate transaction.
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
import org.springframework.context.ApplicationContext;

public class PersistenceUtil {

   /**
    * Filled on the first getTitleFromDB call and reused afterwards; closeContext does not clear
    * it.
    */
   private static ITitlePersistenceService titlePersistenceService;

   /**
    * This is a utility class, providing only static methods
    */
   private PersistenceUtil() {
   }

   /**
    * Register a service and start it
    *
    * @param service
    */
   private static void addService(Service service) {
      ServiceRegistry.getDefault().register(service.getServiceName(),
         service);
      // Each service is started right after it is registered, so initializeContext ends with all
      // three running.
      service.start();
   }

   /**
    * Each stop is handled on its own, so a failure stopping one service does not keep the others
    * from being stopped.
    */
   public static void closeContext() {
      stopService(IElasticSearchService.class);
      stopService(ITitleManager.class);
      stopService(ITitlePersistenceService.class);
   }

   private static void stopService(Class serviceClass) {
      // Any exception from the lookup or the stop is printed and swallowed, and closeContext goes
      // on to the next service.
      try {
         Service service = (Service) ServiceRegistry.getDefault().lookup(
            serviceClass);
         // A null lookup result is skipped.
         if (service != null) {
            service.stop();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * This is utility method for loading Title related objects and providing the
    * access to them through ServiceRegistry.
    *
    * @param configFiles
    */
   public static void initializeContext(String[] configFiles) {
      // Load the application context from the given config files
      ApplicationContextHelper helper = new ApplicationContextHelper(
         configFiles);
      ApplicationContext context = helper.getContext();
      // The context must define a bean named TTVSpecHandler; the title persistence service below
      // is built with it.
      ITTVDataModelHandler assetDataModelHandler =
         (ITTVDataModelHandler) context.getBean("TTVSpecHandler");

      addService(new DefaultTitlePersistenceService(assetDataModelHandler));

      ElasticSearchService esService = new ElasticSearchService();
      esService.setCacheAssetsRequiringFiles(true);
      addService(esService);

      addService(new TitleManager());
      // Hibernate is initialized after the services are registered and before the current session
      // is requested below.
      HibernateContext.getContext().initializeContext();

      // Refresh the custom field data type mapping within a transaction
      Session session = HibernateContext.getContext().getCurrentSession();
      Transaction trans = session.beginTransaction();
      try {
         DataTypeMappingReader mappingReader = DataTypeMappingReader
            .getInstance();
         ICustomFieldPersistenceService customFieldService =
            CustomFieldPersistenceService.getInstance(context);
         mappingReader.refreshCustomFieldDataTypeMap(customFieldService.getAllGroups());
      } finally {
         // The commit is in finally, so the transaction is ended whether or not loading the groups
         // or refreshing the map throws.
         trans.commit();
      }
   }

   public static void saveTitleIds(int numShards, int batchSize,
      Date modifiedSinceDate, String specificTitleIds) {
      Session session = HibernateContext.getContext().getCurrentSession();
      Transaction trans = session.beginTransaction();
      try {
         // doWork hands the session's JDBC connection to SaveTitleIdsWork, together with the shard
         // count, batch size, modified-since date and specific id list.
         session.doWork(new SaveTitleIdsWork(numShards, batchSize, modifiedSinceDate, specificTitleIds));
         trans.commit();
      } finally {
         // A failed work ends the transaction too, before the exception reaches the caller.
         if (trans.isActive()) {
            trans.rollback();
         }
      }
   }

   /**
    * On a persistence failure for this id it prints the id and stack trace and returns null
    * instead of throwing, so callers must check for null.
    */
   public static Title getTitleFromDB(long titleId) {
      try {
         return getTitlePersistenceService().get(titleId);
      } catch (TitlePersistenceException ex) {
         System.out.println("Skipping title " + titleId);
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Looks the Elasticsearch service up on every call and returns whatever its bulk save reports;
    * exceptions reach the caller.
    */
   public static int saveTitleInElasticSearch(List<Title> titles)
      throws Exception {
      IElasticSearchService esService =
         (IElasticSearchService) ServiceRegistry.getDefault().lookup(
            IElasticSearchService.class);
      return esService.saveTitleInBulk(titles);
   }

   public static int removeTitleInElasticSearch(List<Title> titles)
      throws Exception {
      IElasticSearchService esService =
         (IElasticSearchService) ServiceRegistry.getDefault().lookup(
            IElasticSearchService.class);
      return esService.deleteTitleInBulk(titles);
   }

   private static ITitlePersistenceService getTitlePersistenceService() {
      if (titlePersistenceService == null) {
         titlePersistenceService =
            (ITitlePersistenceService) ServiceRegistry.getDefault().lookup(
               ITitlePersistenceService.class);
      }

      return titlePersistenceService;
   }
}
