/* Replacement for the missing shared server module (com.hp.tpd.share): marks logic methods whose results the host may cache per request (see RequestCache). */
package com.hp.tpd.share;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose result may be cached until the cache is flushed.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CacheResults {
}
