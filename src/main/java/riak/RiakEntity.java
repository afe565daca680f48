package riak;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that is stored in Riak: the bucket it lives in and the bucket's conflict rule.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RiakEntity {

    /**
     * Classes that name the same bucket share it.
     */
    String bucketName();

    /**
     * Read by RiakCommon when the bucket is first created for the class.
     */
    boolean lastWriteWins() default false;
}
