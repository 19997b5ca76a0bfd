/*
 * Pairs a key with a display value; toString returns the value, so an ArrayAdapter shows the value
 * in a spinner.
 */
package com.welvovo.bean;

public class SetKeyValueCombo
{
	private String key;
	private String value;

	public SetKeyValueCombo(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
