/*
 * Reads and writes annotated entity classes in Riak, each class in the bucket named by its
 * RiakEntity annotation. The Future forms wrap the blocking ones on Riak's own execution context,
 * and every path goes through bucket(), which caches one Bucket per class.
 */
package riak;

import akka.dispatch.Futures;

import com.basho.riak.client.RiakException;
import com.basho.riak.client.bucket.Bucket;

import exceptions.ServiceException;

import identity.Token;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

/**
 * Stores and fetches {@link RiakEntity} classes as JSON, keyed by their @RiakKey field. The
 * Future forms run on {@link Riak#getExecutionContext()}.
 */
public class RiakCommon {

    /**
     * Shared across threads, and touched only inside the synchronized bucket(), because a HashMap
     * by itself is not safe under concurrent use.
     */
    private static final Map<Class<?>, Bucket> buckets = new HashMap<Class<?>, Bucket>();

    /**
     * @return the entity stored under id, or null when there is none
     */
    public static <T> Future<T> fetchEntityById(final String id, final Class<T> entityClass, final Token token) {
        return Futures.future(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // Any exception from the blocking form, such as ServiceException, fails the Future
                // instead of being thrown to the caller.
                return fetchEntityByIdSync(id, entityClass, token);
            }
        }, Riak.getExecutionContext());
    }

    public static <T> T fetchEntityByIdSync(String id, Class<T> entityClass, Token token) {
        try {
            return bucket(entityClass).fetch(id, entityClass).execute();
        } catch (RiakException e) {
            // Only RiakException is wrapped here; runtime failures pass through unwrapped.
            throw new ServiceException("Riak fetch of " + id + " failed", e, token.getAccountId());
        }
    }

    public static <T> Future<Void> storeEntity(final T entity, final Token token) {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                storeEntitySync(entity, token);
                return null;
            }
        }, Riak.getExecutionContext());
    }

    public static <T> void storeEntitySync(T entity, Token token) {
        try {
            // The bucket is chosen by the runtime class, so a subclass needs its own RiakEntity
            // annotation, since the annotation is not @Inherited.
            bucket(entity.getClass()).store(entity).execute();
        } catch (RiakException e) {
            throw new ServiceException("Riak store failed", e, token.getAccountId());
        }
    }

    /**
     * The bucket's properties are written once per entity class, and the bucket is kept.
     */
    private static synchronized Bucket bucket(Class<?> entityClass) throws RiakException {
        Bucket bucket = buckets.get(entityClass);
        if (bucket == null) {
            // entityClass must carry @RiakEntity; without it riakEntity is null and the next line
            // throws NullPointerException.
            RiakEntity riakEntity = entityClass.getAnnotation(RiakEntity.class);
            // createBucket writes the bucket's properties, lastWriteWins included, so caching the
            // result means this happens once per class, on first use.
            bucket = Riak.getClient().createBucket(riakEntity.bucketName()).lastWriteWins(riakEntity.lastWriteWins()).execute();
            buckets.put(entityClass, bucket);
        }
        return bucket;
    }
}
