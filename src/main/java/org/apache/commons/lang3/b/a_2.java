package org.apache.commons.lang3.b;

import java.io.Serializable;
import java.util.Map;

/**
 * Ordering compares left values first, then right values, through compareTo.
 */
public abstract class a_2<L, R> implements Serializable, Comparable, Map.Entry<L, R>
{

	public a_2()
	{
	}

	public abstract L a();

	public abstract R b();

	public final L getKey()
	{
		return a();
	}

	public R getValue()
	{
		return b();
	}

	public int a(a_2<L, R> other)
	{
		return (new org.apache.commons.lang3.builder.CompareToBuilder()).append(a(), other.a()).append(b(), other.b()).toComparison();
	}

	/**
	 * Any Map.Entry with equal key and value counts as equal, not only instances of this class.
	 */
	public boolean equals(Object obj)
	{
		if(obj == this)
			return true;
		if(obj instanceof Map.Entry)
		{
			Map.Entry other = (Map.Entry)obj;
			return org.apache.commons.lang3.ObjectUtils.equals(getKey(), other.getKey()) && org.apache.commons.lang3.ObjectUtils.equals(getValue(), other.getValue());
		} else
		{
			return false;
		}
	}

	public int hashCode()
	{
		// XOR of key and value hashes with null as 0, matching the Map.Entry rule so equal entries
		// hash alike.
		return (getKey() != null ? getKey().hashCode() : 0) ^ (getValue() != null ? getValue().hashCode() : 0);
	}

	public String toString()
	{
		return (new StringBuilder()).append("(").append(a()).append(",").append(b()).append(")").toString();
	}

	public int compareTo(Object other)
	{
		// Passing an object that is not an a_2 throws ClassCastException.
		return a((a_2)other);
	}
}
