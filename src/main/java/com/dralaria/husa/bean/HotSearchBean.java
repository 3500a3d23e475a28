/*
 * Wraps one name string, set in the constructor and read through getName. Equality and hashing use
 * only that name, so two beans with equal names, or both null, match as equal in sets and map
 * keys.
 */
package com.dralaria.husa.bean;

public class HotSearchBean{
    private String name;      //文字

    public HotSearchBean(String name)
    {
        this.name = name;
    }

    public String getName(){return name;}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HotSearchBean that = (HotSearchBean) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }
    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
