/*
 * Holds a posted list's members. The field starts as an empty list, so getMembers returns non-null
 * unless setMembers was given null.
 */
package com.hp.tpd.foundation.web.v1.wrappers.lists;

import com.hp.tpd.foundation.web.v1.model.lists.ListV1;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean of a posted list, filled from its JSON.
 */
public class ListWrapperV1 implements ListV1 {

    private List<Object> members = new ArrayList<Object>();

    @Override
    public List<Object> getMembers() {
        return members;
    }

    public void setMembers(List<Object> members) {
        this.members = members;
    }
}
