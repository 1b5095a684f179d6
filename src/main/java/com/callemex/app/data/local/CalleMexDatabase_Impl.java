/*
 * Concrete database that returns a lazily built DAO from each accessor and describes itself to the
 * base class: no automatic migrations or migration specs, a change tracker over the three tables,
 * a schema delegate, and an empty entry for each DAO type.
 */
package com.callemex.app.data.local;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import unnamed.CacheDao;
import unnamed.ClassRefs;
import unnamed.DaoFactory;
import unnamed.EmptyListValue;
import unnamed.LazyValue;
import unnamed.LogDao;
import unnamed.PlanDao;
import unnamed.SchemaDelegate;
import unnamed.CalleMexSchemaDelegate;
import unnamed.TableTracker;

public final class CalleMexDatabase_Impl extends CalleMexDatabase {
    /**
     * Each lazy holder builds its DAO through the factory with the given tag on first access; the
     * accessors below only cast the result.
     */
    public final LazyValue settingsDaoLazy = new LazyValue(new DaoFactory(this, (byte) 0));
    public final LazyValue planDaoLazy = new LazyValue(new DaoFactory(this, (byte) 1));
    public final LazyValue logDaoLazy = new LazyValue(new DaoFactory(this, (byte) 2));

    @Override
    public final List migrationsFor(LinkedHashMap autoMigrationSpecs) {
        // A new empty list: there are no automatic migrations, whatever specs are passed in.
        return new ArrayList();
    }

    @Override
    public final TableTracker createTracker() {
        LinkedHashMap shadowTablesMap = new LinkedHashMap();
        LinkedHashMap viewTables = new LinkedHashMap();
        // Both maps are empty because there are no shadow tables and no views; changes are tracked
        // on these three table names.
        return new TableTracker(this, shadowTablesMap, viewTables, "user_settings", "daily_plan", "smoking_log");
    }

    @Override
    public final SchemaDelegate createDelegate() {
        return new CalleMexSchemaDelegate(this);
    }

    @Override
    public final Set migrationSpecClasses() {
        return new LinkedHashSet();
    }

    @Override
    public final LinkedHashMap daoConverters() {
        // Maps each of the three DAO types to the shared empty list value.
        LinkedHashMap primaryKeyMap = new LinkedHashMap();
        primaryKeyMap.put(ClassRefs.of(PlanDao.class), EmptyListValue.INSTANCE);
        primaryKeyMap.put(ClassRefs.of(CacheDao.class), EmptyListValue.INSTANCE);
        primaryKeyMap.put(ClassRefs.of(LogDao.class), EmptyListValue.INSTANCE);
        return primaryKeyMap;
    }

    @Override
    public final PlanDao settingsDao() {
        return (PlanDao) this.settingsDaoLazy.getValue();
    }

    @Override
    public final CacheDao planDao() {
        return (CacheDao) this.planDaoLazy.getValue();
    }

    @Override
    public final LogDao logDao() {
        return (LogDao) this.logDaoLazy.getValue();
    }
}
