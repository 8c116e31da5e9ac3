/*
 * Moves a fixed set of keys between two preference stores, picking the direction from whether a
 * custom preferences name had been in use. migratePreferences first asks needsMigration. Then
 * copyPreferences reads every value of the source, writes only those keys listed in KEYS_TO_COPY
 * that the source holds, and finally clears the source and removes its version and name entries.
 * The legacy-cleanup check runs after any copy. ExposedPreferences lets this class create its own
 * store instances on a given name and call their read, write and remove operations.
 */
package com.jalvibex.library.resourcestore.migration;

import android.content.Context;

import com.jalvibex.library.resourcestore.ResourceStateStore;

import java.util.Map;

public class PreferencesMigrator {

    public static void migratePreferences(Context context,
                                          ResourceStateStore stateStore,
                                          boolean hadCustomPreferencesName) {
        if (needsMigration(context, stateStore, hadCustomPreferencesName)) {
            copyPreferences(context, stateStore, hadCustomPreferencesName);
        }
        if (stateStore.isLegacyCleanupNeeded()) {
            afterMigration(context, stateStore);
        }
    }

    private static boolean needsMigration(Context context,
                                          ResourceStateStore stateStore,
                                          boolean hadCustomPreferencesName) {
        // True in two cases: a custom name was in use and the state store reports migration
        // complete, or no custom name was in use and the default-named store holds no values;
        // otherwise nothing is copied.
        if (hadCustomPreferencesName && stateStore.isMigrationComplete()) {
            return true;
        }
        if (!hadCustomPreferencesName) {
            ExposedPreferences defaultStore = new ExposedPreferences(context, ResourceStateStore.getDefaultPreferencesName(context));
            return !defaultStore.hasStoredValues();
        }
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    private static void copyPreferences(Context context,
                                        ResourceStateStore stateStore,
                                        boolean hadCustomPreferencesName) {
        ExposedPreferences source;
        ExposedPreferences target;
        if (hadCustomPreferencesName) {
            String name = stateStore.getPreferencesName();
            // An empty stored name selects the store built without an explicit name instead of one
            // opened on that name.
            if ("".equals(name)) {
                source = new ExposedPreferences(context);
            } else {
                source = new ExposedPreferences(context, name);
            }
            target = new ExposedPreferences(context, ResourceStateStore.getDefaultPreferencesName(context));
        } else {
            source = new ExposedPreferences(context, ResourceStateStore.getDefaultPreferencesName(context));
            target = new ExposedPreferences(context);
        }

        Map<String, ?> currValues = source.getAll();
        for (String key : ResourceStateStore.KEYS_TO_COPY) {
            // Keys absent from the source are skipped rather than written, so the target keeps any
            // value it already had for them.
            if (currValues.containsKey(key)) {
                target.put(key, currValues.get(key));
            }
        }

        // Runs after the loop so that every listed key has been written to the target before the
        // source is cleared; the two removals then drop the source's version and name entries.
        source.clean();
        source.remove("jalvibex:preferencesVersion", "jalvibex:preferencesName");
    }

    private static void afterMigration(Context context, ResourceStateStore stateStore) {
        // do nothing
    }

    private static class ExposedPreferences extends ResourceStateStore {

        private ExposedPreferences(Context context, String preferencesName) {
            super(context, preferencesName);
        }

        private ExposedPreferences(Context context) {
            super(context);
        }

        @Override
        public <T> void put(String key, T value) {
            super.put(key, value);
        }

        @Override
        public Map<String, ?> getAll() {
            return super.getAll();
        }

        @Override
        public void removeAll() {
            super.removeAll();
        }

        @Override
        public void remove(final String... keys) {
            super.remove(keys);
        }
    }
}
