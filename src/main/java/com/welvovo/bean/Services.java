/*
 * One service as the strings the caller supplies: id, name, time, price and group id, plus a
 * checked flag that marks whether it is selected.
 */
package com.welvovo.bean;

public class Services
{
	private String serviceId;
	private String serviceName;
	private String serviceTime;
	private String servicePrize;
	private String groupServiceId;
	/**
	 * checked is the only field with a setter, so it is the only value that can change after
	 * construction.
	 */
	private boolean checked;

	public Services(String serviceId, String serviceName, String serviceTime, String servicePrize, String count, String groupServiceId, int quantity, boolean checked)
	{
		this.serviceId = serviceId;
		this.serviceName = serviceName;
		this.serviceTime = serviceTime;
		this.servicePrize = servicePrize;
		this.groupServiceId = groupServiceId;
		this.checked = checked;
	}

	public String getServiceId()
	{
		return serviceId;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public String getServiceTime()
	{
		return serviceTime;
	}

	public String getServicePrize()
	{
		return servicePrize;
	}

	public String getGroupServiceId()
	{
		return groupServiceId;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}
}
