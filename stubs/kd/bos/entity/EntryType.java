package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform: the row type of an entry, with the table alias its ids are
 * generated for.
 */
public class EntryType extends DynamicObjectType {

    private final String alias;

    public EntryType(String name, String alias) {
        super(name);
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
