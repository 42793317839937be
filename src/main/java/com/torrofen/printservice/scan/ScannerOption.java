/*
 * Exposes a SaneOption through IScannerOption, reading id, name, allowed values and their minimum
 * and maximum from the inherited SANE fields and accessors. It also lets one value be removed from
 * the allowed list.
 */
package com.torrofen.printservice.scan;

import java.util.List;

public class ScannerOption extends SaneOption implements IScannerOption{

    protected ScannerOption() {
        super();
    }

    @Override
    public String getId() {
        return getID();
    }

    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public List<IScannerOptionValue> getPossibleValues() {
        return constraints;
    }

    @Override
    public IScannerOptionValue getMinPossibleValue() {
        return getMinConstraintValue();
    }

    @Override
    public IScannerOptionValue getMaxPossibleValue() {
        return getMaxConstraintValue();
    }

    /**
     * Removes the first constraint entry with a matching id and reports whether one was removed;
     * constraint type 1 is left untouched and gives false. The break ends the for-each right after
     * the removal, where continuing could throw ConcurrentModificationException.
     */
    public boolean addConstraintException(String valueId)
    {
        boolean res = false;
        if (constraint_type != 1) {
            for (IScannerOptionValue option : constraints) {
                if (option.getId().equals(valueId)) {
                    res = constraints.remove(option);
                    break;
                }
            }
        }

        return res;
    }
}
