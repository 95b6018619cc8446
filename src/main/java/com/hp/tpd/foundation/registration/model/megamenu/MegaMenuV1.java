package com.hp.tpd.foundation.registration.model.megamenu;

import com.hp.tpd.foundation.registration.model.RegisteredGuiItemV1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The GUI's main menu: the GUI plug-ins a session can open.
 */
public class MegaMenuV1 {

    private final List<RegisteredGuiItemV1> items;

    /**
     * A menu of the given GUI plug-ins, in the given order.
     */
    public MegaMenuV1(Collection<RegisteredGuiItemV1> items) {
        // Copied, so later changes to the passed collection do not reach the menu. getItems
        // returns this list itself.
        this.items = new ArrayList<RegisteredGuiItemV1>(items);
    }

    public List<RegisteredGuiItemV1> getItems() {
        return items;
    }
}
