/*
 * Holds the filter criteria for a match search: the ages, chat type, VIP and authentication
 * levels, location and area. copyFrom and differsFrom each cover the same ten fields, so a caller
 * can snapshot a condition and later check whether it changed. A new field must be added to both
 * methods and to toString, or the copy and the change check will silently ignore it.
 */
package com.torleto.client.model;

/**
 * sex starts at -1 and raldedorNum at 0. getSex and getSexCode return the same value.
 */
public class MatchCondition
{
	private long raldedorNum = 0;
	private int sex = -1;

	public int ageMin = 0;
	public int ageMax = 0;
	public int chatType = 0;
	public int vip = 0;
	public int auth = 0;
	public int realAuth = 0;
	public int lbsAt = 3;
	public int areaId;

	public MatchCondition()
	{
	}

	public boolean isRaldedorNumZero()
	{
		return raldedorNum == 0;
	}

	public void setSex(int sex)
	{
		this.sex = sex;
	}

	public int getSex()
	{
		return this.sex;
	}

	public int getSexCode()
	{
		return sex;
	}

	public long getRaldedorNum()
	{
		return raldedorNum;
	}

	public void setRaldedorNum(long raldedorNum)
	{
		this.raldedorNum = raldedorNum;
	}

	/**
	 * Builds a JSON-shaped string by concatenation and quotes every value. All the values are
	 * numbers, so no escaping is needed.
	 */
	@Override
	public String toString()
	{
		return "{\"m_douchatNum\":\"" + raldedorNum + "\", \"m_sex\":\"" + sex
				+ "\", \"m_ageS\":\"" + ageMin + "\", \"m_ageE\":\"" + ageMax
				+ "\", \"m_chatType\":\"" + chatType + "\", \"m_isVip\":\"" + vip
				+ "\", \"m_auth\":\"" + auth + "\", \"m_realAuth\":\"" + realAuth
				+ "\", \"m_lbsAt\":\"" + lbsAt
				+ "\", \"m_areaId\":\"" + areaId + "\"}";
	}

	/**
	 * Throws a NullPointerException when param is null. After the call, differsFrom with the same
	 * param returns false.
	 */
	public void copyFrom(MatchCondition param)
	{
		this.raldedorNum = param.getRaldedorNum();
		this.sex = param.getSex();
		this.ageMin = param.ageMin;
		this.ageMax = param.ageMax;
		this.chatType = param.chatType;
		this.vip = param.vip;
		this.auth = param.auth;
		this.realAuth = param.realAuth;
		this.lbsAt = param.lbsAt;
		this.areaId = param.areaId;
	}

	/**
	 * Returns true as soon as any of the ten fields differs, for example an ageMax of 30 against
	 * 35.
	 */
	public boolean differsFrom(MatchCondition param)
	{
		return this.raldedorNum != param.getRaldedorNum()
				|| this.sex != param.getSex()
				|| this.ageMin != param.ageMin
				|| this.ageMax != param.ageMax
				|| this.chatType != param.chatType
				|| this.vip != param.vip
				|| this.auth != param.auth
				|| this.areaId != param.areaId
				|| this.realAuth != param.realAuth
				|| this.lbsAt != param.lbsAt;
	}
}
