/*
 * Abstract database declaring one accessor per DAO, a shared volatile slot for the single
 * instance, a type converter set and the schema migrations.
 */
package com.callemex.app.data.local;

import unnamed.AppDatabaseBase;
import unnamed.CacheDao;
import unnamed.LogDao;
import unnamed.PlanDao;
import unnamed.SchemaMigration;
import unnamed.TypeConverterSet;

public abstract class CalleMexDatabase extends AppDatabaseBase {
    public static volatile CalleMexDatabase instance;
    public static final TypeConverterSet typeConverters = new TypeConverterSet((byte) 18);
    /**
     * Each migration moves one version step, so together they carry a version 1 database up to
     * version 5.
     */
    public static final SchemaMigration migration1To2 = new SchemaMigration(1, 2, (byte) 10);
    public static final SchemaMigration migration2To3 = new SchemaMigration(2, 3, (byte) 11);
    public static final SchemaMigration migration3To4 = new SchemaMigration(3, 4, (byte) 12);
    public static final SchemaMigration migration4To5 = new SchemaMigration(4, 5, (byte) 13);

    public abstract CacheDao planDao();

    public abstract LogDao logDao();

    public abstract PlanDao settingsDao();
}
