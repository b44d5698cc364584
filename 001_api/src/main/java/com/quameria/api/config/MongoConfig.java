/*
 * Exposes a GridFSBucket bean built on the database from Spring's MongoDatabaseFactory, so code
 * can use the driver's bucket API directly.
 */
package com.quameria.api.config;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.MongoDatabaseFactory;

/**
 * GridFS 桶，与自动配置的 GridFsTemplate 同库同桶（默认 fs）
 */
@Configuration
public class MongoConfig {

    @Bean
    public GridFSBucket gridFSBucket(MongoDatabaseFactory mongoDatabaseFactory) {
        return GridFSBuckets.create(mongoDatabaseFactory.getMongoDatabase());
    }
}
