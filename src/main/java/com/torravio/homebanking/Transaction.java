/*
 * Holds a subsystem, transaction and version together with two keyed collections: tables indexed
 * by alias and control fields indexed by name. Adding a table or field whose key is already
 * present replaces the earlier one, so each alias or name appears at most once.
 */
package com.torravio.homebanking;

import com.torravio.dto.management.Field;
import com.torravio.dto.management.Table;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Transaction
{

	private String subsystem;

	private String transaction;

	private String version;

	/**
	 * getTables returns this map's values view, in no set order.
	 */
	private Map<String, Table> tables = new HashMap<String, Table>();

	private Map<String, Field> control = new HashMap<String, Field>();

	public Transaction(String pSub, String pTrn, String pVer)
	{
		subsystem = pSub;
		transaction = pTrn;
		version = pVer;
	}

	/**
	 * @return the subsystem
	 */
	public String getSubsystem()
	{
		return subsystem;
	}

	/**
	 * @param subsystem the subsystem to set
	 */
	public void setSubsystem(String subsystem)
	{
		this.subsystem = subsystem;
	}

	/**
	 * @return the transaction
	 */
	public String getTransaction()
	{
		return transaction;
	}

	/**
	 * @param transaction the transaction to set
	 */
	public void setTransaction(String transaction)
	{
		this.transaction = transaction;
	}

	/**
	 * @return the version
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	public void addTable(Table pTable)
	{
		tables.put(pTable.getAlias(), pTable);
	}

	public Collection<Table> getTables()
	{
		return tables.values();
	}

	public void addControl(Field pField)
	{
		// Keyed by getName, unlike tables, which use the alias.
		control.put(pField.getName(), pField);
	}

	public Collection<Field> getControlFields()
	{
		return control.values();
	}
}
