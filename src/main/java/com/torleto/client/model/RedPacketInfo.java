package com.torleto.client.model;

/**
 * A red packet shown by LuckyMoneyDialog: the reward (income, coins or points), its texts and the
 * two buttons with their links.
 */
public class RedPacketInfo
{
	public String title;
	public String remark;
	public double income;
	public int coins;
	public int points;
	public String leftButtonText;
	public String leftLink;
	public String rightButtonText;
	public String rightLink;

	public String getTitle() {
		return title;
	}

	public String getRemark() {
		return remark;
	}

	public double getIncome() {
		return income;
	}

	public int getCoins() {
		return coins;
	}

	public int getPoints() {
		return points;
	}

	public String getLeftButtonText() {
		return leftButtonText;
	}

	public String getLeftLink() {
		return leftLink;
	}

	public String getRightButtonText() {
		return rightButtonText;
	}

	public String getRightLink() {
		return rightLink;
	}
}
