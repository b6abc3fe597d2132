/*
 * Query parameters for orders and consumption records. kind selects the mode, which isOrder and
 * isConsume test; tos applies in order mode and fuid in consume mode. Time range, status, title,
 * price, product and order id are independent getter and setter pairs, and ids collects record ids
 * one at a time.
 */
package com.torleto.client.model.param;

import com.torleto.client.model.asset.GiftItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单查询参数类
 * 
 */
public class OrderParamInfo {
	private GiftItem product;
	
	//标关键字
	private String kind;
	public void setKind(String kind) {
		this.kind = kind;
	}
	
	public String getKind() {
		return kind;
	}

	//状态
	private int status;
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	//标题
	private String title;
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	//开始时间
	private long startTime;
	
	//结束时间
	private long endTime;
	
	private float price;
	/**
	 * The list is created up front, so addId never meets a null list.
	 */
	private List<Long> ids = new ArrayList<Long>();
	
	/**
	 * Returns the list itself, so changes the caller makes show up here.
	 */
	public List<Long> getIds() {
		return ids;
	}
	
	/**
	 * Appends without checking, so the same id can appear more than once.
	 */
	public void addId(long id) {
		ids.add(id);
	}
	
	//开始时间
	public void setStartTime(long start) {
		this.startTime = start;
	}
	
	//结束时间
	public void setEndTime(long end) {
		this.endTime = end;
	}
	
	public boolean isOrder() {
		// Comparing from the literal keeps both mode checks false when kind is null.
		return "order".equals(kind);
	}
	
	public boolean isConsume() {
		return "consume".equals(kind);
	}

	public long getStartTime() {
		return startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setProduct(GiftItem product) {
		this.product = product;
	}
	
	public GiftItem getProduct() {
		return product;
	}
	
	public void setPrice(float price) {
		this.price = price;
	}
	
	public float getPrice() {
		return price;
	}

	//订单号
	private long orderId;
	//来源
	private int source;
	//order 模式下的接收方列表
	private String tos;
	//consume 模式下的付款人
	private long fuid;

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public String getTos() {
		return tos;
	}

	public void setTos(String tos) {
		this.tos = tos;
	}

	public long getFuid() {
		return fuid;
	}

	public void setFuid(long fuid) {
		this.fuid = fuid;
	}
}
