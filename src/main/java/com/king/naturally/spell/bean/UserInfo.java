/*
 * Row type for the xUtils table UserInfo, with userID as the @Id key. Utils builds it from saved
 * preferences and turns it into JSON, where Gson writes all four fields.
 */
package com.king.naturally.spell.bean;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 登录用户信息（数据库表 UserInfo，按 userID 查找）
 */
@Table(name = "UserInfo")
public class UserInfo {
	@Id
	private String userID;
	private String userName;
	private String userNum;
	private String userPhone;

	public UserInfo() {
	}

	public UserInfo(String userID, String userName, String userNum, String userPhone) {
		this.userID = userID;
		this.userName = userName;
		this.userNum = userNum;
		this.userPhone = userPhone;
	}

	public String getUserID() {
		return userID;
	}
}
