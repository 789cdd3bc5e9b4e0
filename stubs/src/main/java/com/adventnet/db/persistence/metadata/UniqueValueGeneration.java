/* Stand-in for the host product's (OpManager persistence) UniqueValueGeneration: names the generator
   (the PostgreSQL sequence) that fills a generated column (serial/identity/nextval default). */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class UniqueValueGeneration implements Serializable {
    private final String generatorName;

    public UniqueValueGeneration(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getGeneratorName() {
        return generatorName;
    }
}
