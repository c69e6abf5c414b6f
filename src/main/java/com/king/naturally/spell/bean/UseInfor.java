/*
 * Holds a user's trial and VIP status: trial end date, course trial count, access count and ID for
 * another feature, and a course name.
 */
package com.king.naturally.spell.bean;

public class UseInfor {

	private long EndDate;		//试用结束日期
	private int OtherlUnit;		//其它功能访问次数
	private int OtherID;		//其它功能访问ID
	private int TrialUnit;		//课程试用次数
	private boolean IsVip;		// 判断是否是VIP
	private String CourseName;	//课程的名字
	/**
	 * Returns the long field; the matching setter takes an int, which Java widens with no loss.
	 */
	public long getEndDate() {
		return EndDate;
	}
	public void setEndDate(int endDate) {
		EndDate = endDate;
	}
	public int getOtherlUnit() {
		return OtherlUnit;
	}
	public void setOtherlUnit(int otherlUnit) {
		OtherlUnit = otherlUnit;
	}
	public int getOtherID() {
		return OtherID;
	}
	public void setOtherID(int otherID) {
		OtherID = otherID;
	}
	public int getTrialUnit() {
		return TrialUnit;
	}
	public void setTrialUnit(int trialUnit) {
		TrialUnit = trialUnit;
	}
	public boolean isIsVip() {
		return IsVip;
	}
	public void setIsVip(boolean isVip) {
		IsVip = isVip;
	}
	public String getCourseName() {
		return CourseName;
	}
	public void setCourseName(String courseName) {
		CourseName = courseName;
	}
	
}
