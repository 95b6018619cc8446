/* Replacement for the missing shared server module (com.hp.tpd.share): base class of the REST "get" wrappers. */
package com.hp.tpd.share.web.wrappers.base;

import com.hp.tpd.share.web.model.base.BaseGet;

/**
 * Base of the bean wrappers of REST "get" models; subclasses give the ordering.
 *
 * @param <T> the wrapper type itself
 */
public abstract class BaseGetWrapper<T> implements BaseGet, Comparable<T> {
}
