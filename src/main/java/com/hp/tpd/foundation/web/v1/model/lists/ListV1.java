package com.hp.tpd.foundation.web.v1.model.lists;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A list of JSON values posted by a client and kept for a while, so a later request can refer to
 * it by id.
 */
public interface ListV1 {

    /**
     * The members of the list, as posted.
     */
    @JsonProperty("members")
    List<Object> getMembers();
}
