/* Stand-in for the host product's (OpManager persistence) SequenceGeneratorRepository: the sequence generators
   of the tables' generated columns, by generator (PostgreSQL sequence) name. */
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.persistence.PersistenceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SequenceGeneratorRepository {
    private static final Map<String, SequenceGenerator> GENERATORS = new ConcurrentHashMap<>();

    public static SequenceGenerator get(String name) {
        return name == null ? null : GENERATORS.get(name);
    }

    /** Registers a generator for each generated column of the table that has none yet. */
    public static void initGeneratorValues(TableDefinition td) throws PersistenceException {
        for (String col : td.getColumnNames()) {
            UniqueValueGeneration u = td.getColumnDefinitionByName(col).getUniqueValueGeneration();
            if (u != null && u.getGeneratorName() != null && !GENERATORS.containsKey(u.getGeneratorName())) {
                SequenceGenerator g = new SequenceGenerator();
                g.init(u.getGeneratorName());
                GENERATORS.put(u.getGeneratorName(), g);
            }
        }
    }
}
