/*
 * Serializable category with a name, an icon resource and a mutable list of SubscriptionType
 * values. The display name starts equal to the name and can be replaced through setDiaplayName.
 * The type list starts empty and is filled by callers through the live list that getTypes returns.
 * equals and hashCode compare all four fields, including list contents.
 */
package com.qualeto.android.model.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubscriptionCategory implements Serializable {
    private static final long serialVersionUID = -4406605652828231773L;

    private String name;
    private String diaplayName;
    private int iconResId;
    private List<SubscriptionType> types;

    public SubscriptionCategory(String name, int iconResId) {
        super();
        this.name = name;
        // The display name defaults to the name until setDiaplayName overrides it.
        diaplayName = name;
        this.iconResId = iconResId;
        // getTypes hands out this same list, so callers add types by mutating it directly.
        types = new ArrayList<SubscriptionType>();
    }

    public String getName() {
        return name;
    }

    public String getDiaplayName() {
        return diaplayName;
    }

    public void setDiaplayName(String diaplayName) {
        this.diaplayName = diaplayName;
    }

    /**
     * Boxes the int field into an Integer, so the result is never null.
     */
    public Integer getIconResId() {
        return iconResId;
    }

    public List<SubscriptionType> getTypes() {
        return types;
    }

    /**
     * Hashes the same four fields equals compares, so the hash changes whenever the display name
     * or the list contents change. Avoid mutating an object while it is a key in a hash-based
     * collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((diaplayName == null) ? 0 : diaplayName.hashCode());
        result = prime * result + iconResId;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((types == null) ? 0 : types.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses instanceof rather than getClass, so an instance of a subclass can compare equal to
        // this class.
        if (!(obj instanceof SubscriptionCategory)) {
            return false;
        }
        SubscriptionCategory other = (SubscriptionCategory) obj;
        if (diaplayName == null) {
            if (other.diaplayName != null) {
                return false;
            }
        } else if (!diaplayName.equals(other.diaplayName)) {
            return false;
        }
        if (iconResId != other.iconResId) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (types == null) {
            if (other.types != null) {
                return false;
            }
        } else if (!types.equals(other.types)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "SubscriptionCategory [name=" + name + ", diaplayName=" + diaplayName + ", iconResId=" + iconResId
                + ", types=" + types + "]";
    }

}
