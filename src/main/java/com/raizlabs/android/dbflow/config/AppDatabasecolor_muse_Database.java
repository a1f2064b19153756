/*
 * Registers five model classes with a DBFlow database named "color_muse" at schema version 7, and
 * links each one to its table name and generated adapter. The constructor first records this
 * definition in the shared holder for every table, then builds the migration lists keyed by target
 * version, then fills the models list, the name-to-class map and the class-to-adapter map. The
 * overridden getters report fixed settings: foreign keys off, on-disk storage, backup off and
 * consistency checks off.
 */
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.sql.migration.Migration;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;

import java.util.ArrayList;
import java.util.List;

public final class AppDatabasecolor_muse_Database extends DatabaseDefinition {

    /**
     * Each putDatabaseForTable call lets a lookup by model class in the holder find this
     * definition, and the adapters created below receive the same holder and this definition.
     */
    public AppDatabasecolor_muse_Database(DatabaseHolder holder) {
        holder.putDatabaseForTable(com.welnemex.application.chroma.datamodel.local.LocalProductDetail.class, this);
        holder.putDatabaseForTable(com.welnemex.application.chroma.datamodel.local.BatchedLabColor.class, this);
        holder.putDatabaseForTable(com.welnemex.application.chroma.datamodel.v2.PaletteItem.class, this);
        holder.putDatabaseForTable(com.welnemex.application.chroma.datamodel.v2.Palette.class, this);
        holder.putDatabaseForTable(com.welnemex.application.chroma.datamodel.ChromaReading.class, this);

        // The list is put into migrationMap before anything is added to it; this works because the
        // map keeps the same list reference. A new list is made before each version, so each
        // version holds only its own migration. Reusing one list would file all three migrations
        // under every key.
        List<Migration> migrations = new ArrayList<>();
        migrationMap.put(2, migrations);
        migrations.add(new AppDatabase.AddChromaReadingJsonColumn(com.welnemex.application.chroma.datamodel.v2.PaletteItem.class));
        migrations = new ArrayList<>();
        migrationMap.put(3, migrations);
        migrations.add(new AppDatabase.AddSenseJsonToChromaReadingColumn(com.welnemex.application.chroma.datamodel.ChromaReading.class));
        migrations = new ArrayList<>();
        // Versions 4 to 6 have no entry, so an upgrade across them runs only the migrations filed
        // under 2, 3 and 7.
        migrationMap.put(7, migrations);
        migrations.add(new AppDatabase.AddUnifiedColorsToChromaReadingTable(com.welnemex.application.chroma.datamodel.ChromaReading.class));

        // Each model is registered three ways: in the models list, by its table name string, and
        // by class to a new adapter instance.
        models.add(com.welnemex.application.chroma.datamodel.local.LocalProductDetail.class);
        modelTableNames.put("localProductDetail", com.welnemex.application.chroma.datamodel.local.LocalProductDetail.class);
        modelAdapters.put(com.welnemex.application.chroma.datamodel.local.LocalProductDetail.class, new com.welnemex.application.chroma.datamodel.local.LocalProductDetail_Adapter(holder, this));

        models.add(com.welnemex.application.chroma.datamodel.local.BatchedLabColor.class);
        modelTableNames.put("batched_lab_colors", com.welnemex.application.chroma.datamodel.local.BatchedLabColor.class);
        modelAdapters.put(com.welnemex.application.chroma.datamodel.local.BatchedLabColor.class, new com.welnemex.application.chroma.datamodel.local.BatchedLabColor_Adapter(holder, this));

        models.add(com.welnemex.application.chroma.datamodel.v2.PaletteItem.class);
        modelTableNames.put("palette_items", com.welnemex.application.chroma.datamodel.v2.PaletteItem.class);
        modelAdapters.put(com.welnemex.application.chroma.datamodel.v2.PaletteItem.class, new com.welnemex.application.chroma.datamodel.v2.PaletteItem_Adapter(holder, this));

        models.add(com.welnemex.application.chroma.datamodel.v2.Palette.class);
        modelTableNames.put("palettes", com.welnemex.application.chroma.datamodel.v2.Palette.class);
        modelAdapters.put(com.welnemex.application.chroma.datamodel.v2.Palette.class, new com.welnemex.application.chroma.datamodel.v2.Palette_Adapter(holder, this));

        models.add(com.welnemex.application.chroma.datamodel.ChromaReading.class);
        modelTableNames.put("chroma_readings", com.welnemex.application.chroma.datamodel.ChromaReading.class);
        modelAdapters.put(com.welnemex.application.chroma.datamodel.ChromaReading.class, new com.welnemex.application.chroma.datamodel.ChromaReading_Adapter(holder, this));
    }

    @Override
    public final Class<?> getAssociatedDatabaseClassFile() {
        return AppDatabase.class;
    }

    @Override
    public final boolean isForeignKeysSupported() {
        return false;
    }

    @Override
    public final boolean isInMemory() {
        return false;
    }

    @Override
    public final boolean backupEnabled() {
        return false;
    }

    @Override
    public final boolean areConsistencyChecksEnabled() {
        return false;
    }

    @Override
    public final int getDatabaseVersion() {
        return 7;
    }

    @Override
    public final String getDatabaseName() {
        return "color_muse";
    }
}
