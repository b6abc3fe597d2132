/*
 * Holds one sequenced change: an operation string plus the query items it applies to. The three
 * is-methods classify the operation by exact, case-sensitive match.
 */
package com.torleto.client.model;

import java.util.ArrayList;
import java.util.List;

public class ChangeSet
{
	private int m_seq;
	private String m_operation;
	public List<QueryParams> items = new ArrayList<>();

	public void setSeq(int sequence)
	{
		this.m_seq = sequence;
	}

	public void setOperation(String operation)
	{
		this.m_operation = operation;
	}

	/**
	 * A null or unrecognised operation makes isAdd, isUpdate and isDelete all return false.
	 */
	public boolean isAdd()
	{
		return "add".equals(m_operation);
	}
	public boolean isUpdate()
	{
		return "update".equals(m_operation);
	}
	public boolean isDelete()
	{
		return "delete".equals(m_operation);
	}
}
