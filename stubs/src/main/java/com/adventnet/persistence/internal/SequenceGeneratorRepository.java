/* Stand-in for the host product's (OpManager persistence) SequenceGeneratorRepository: the sequence generators
   of the tables' generated columns, by generator (PostgreSQL sequence) name. A bigint column's generator is of the
   class the persistence setting LongSequenceGenerator names (conf/persistence.properties), else a SequenceGenerator. */
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.PersistenceInitializer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SequenceGeneratorRepository {
    private static final Map<String, SequenceGenerator> GENERATORS = new ConcurrentHashMap<>();
    private static final Set<String> LONG_TYPES = Set.of("BIGINT", "BIGSERIAL", "INT8");

    public static SequenceGenerator get(String name) {
        return name == null ? null : GENERATORS.get(name);
    }

    /** Registers a generator for each generated column of the table that has none yet. */
    public static synchronized void initGeneratorValues(TableDefinition td) throws PersistenceException {
        for (String col : td.getColumnNames()) {
            UniqueValueGeneration u = td.getColumnDefinitionByName(col).getUniqueValueGeneration();
            if (u != null && u.getGeneratorName() != null && !GENERATORS.containsKey(u.getGeneratorName())) {
                String cls = PersistenceInitializer.getConfigurationValue("LongSequenceGenerator");
                SequenceGenerator g;
                try {
                    g = cls != null && LONG_TYPES.contains(td.getColumnDefinitionByName(col).getDataType())
                            ? (SequenceGenerator) Class.forName(cls.trim()).getDeclaredConstructor().newInstance() : new SequenceGenerator();
                } catch (ReflectiveOperationException e) {
                    throw new PersistenceException("Cannot make sequence generator " + cls + ": " + e, e);
                }
                g.init(u.getGeneratorName());
                GENERATORS.put(u.getGeneratorName(), g);
            }
        }
    }
}
