/*
 * Holds one Alipay payment order. AliPayUtil builds the quoted key-value order string from the
 * partner, seller account, order number, product name, amount and notify URL, and passes the app
 * private key to the signer. The other fields record order details such as dates, pay state, pay
 * way and failure message.
 */
package com.king.naturally.spell.bean;

public class AliOrderInfo {

	/**
	 * ID and orderid are separate fields; the payment request sends orderid as out_trade_no.
	 */
	private String ID;
	
	private String SeqNo;
	
	private String orderid;

	private String CreateDate;

	private String CompleteDate;

	private String PayState;

	private int PayWayID; // 支付方式

	/**
	 * Goes into total_fee through Float.toString, so 0.01f becomes "0.01" and 12.5f becomes
	 * "12.5"; values of 10^7 and above print in exponent form, such as "1.0E7".
	 */
	private float TotalMoney;

	private String NoticeApp;

	private String FailedMessage;

	/**
	 * Sent as both the subject and the body of the Alipay order.
	 */
	private String ProductName;
	
	private int ProductCount;
	
	private String AppToken;
	
	private String AccountID;

	private String PartnerID;

	/**
	 * Passed as the key to SignUtils.sign when the order string is signed.
	 */
	private String AppPrivateSecert;

	private String NotifyUrl;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getSeqNo() {
		return SeqNo;
	}

	public void setSeqNo(String seqNo) {
		SeqNo = seqNo;
	}

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public String getPayState() {
		return PayState;
	}

	public void setPayState(String payState) {
		PayState = payState;
	}

	public int getPayWayID() {
		return PayWayID;
	}

	public void setPayWayID(int payWayID) {
		PayWayID = payWayID;
	}

	public String getAccountID() {
		return AccountID;
	}

	public void setAccountID(String accountID) {
		AccountID = accountID;
	}

	public String getPartnerID() {
		return PartnerID;
	}

	public void setPartnerID(String partnerID) {
		PartnerID = partnerID;
	}

	public String getAppPrivateSecert() {
		return AppPrivateSecert;
	}

	public void setAppPrivateSecert(String appPrivateSecert) {
		AppPrivateSecert = appPrivateSecert;
	}

	public String getNotifyUrl() {
		return NotifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		NotifyUrl = notifyUrl;
	}

	public String getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}

	public String getCompleteDate() {
		return CompleteDate;
	}

	public void setCompleteDate(String completeDate) {
		CompleteDate = completeDate;
	}

	public float getTotalMoney() {
		return TotalMoney;
	}

	public void setTotalMoney(float totalMoney) {
		TotalMoney = totalMoney;
	}

	public String getAppToken() {
		return AppToken;
	}

	public void setAppToken(String appToken) {
		AppToken = appToken;
	}

	public String getNoticeApp() {
		return NoticeApp;
	}

	public void setNoticeApp(String noticeApp) {
		NoticeApp = noticeApp;
	}

	public String getFailedMessage() {
		return FailedMessage;
	}

	public void setFailedMessage(String failedMessage) {
		FailedMessage = failedMessage;
	}

	public String getProductName() {
		return ProductName;
	}

	public void setProductName(String productName) {
		ProductName = productName;
	}

	public int getProductCount() {
		return ProductCount;
	}

	public void setProductCount(int productCount) {
		ProductCount = productCount;
	}

	/**
	 * Leaves out AccountID, PartnerID, AppPrivateSecert and NotifyUrl, so the private key value
	 * does not appear in the printed text.
	 */
	@Override
	public String toString() {
		return "AliOrderInfo [ID=" + ID + ", SeqNo=" + SeqNo + ", OrderID="
				+ orderid + ", CreateDate=" + CreateDate + ", CompleteDate="
				+ CompleteDate + ", PayState=" + PayState + ", PayWayID="
				+ PayWayID + ", TotalMoney=" + TotalMoney + ", AppToken="
				+ AppToken + ", NoticeApp=" + NoticeApp + ", FailedMessage="
				+ FailedMessage + ", ProductName=" + ProductName
				+ ", ProductCount=" + ProductCount + "]";
	}

	
}
