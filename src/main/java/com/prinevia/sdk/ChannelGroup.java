package com.prinevia.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * A named category of channels with its id, sort and type. The channel list is null
 * until setChannels is called.
 */
public class ChannelGroup implements Serializable {
	private String name;
	private int categorySort;
	private int categoryType;
	private int categoryId;
	private List<ChannelInfo> channels;

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCategoryType() {
		return categoryType;
	}

	public void setCategoryType(int categoryType) {
		this.categoryType = categoryType;
	}

	public void setCategorySort(int categorySort) {
		this.categorySort = categorySort;
	}

	public List<ChannelInfo> getChannels() {
		return channels;
	}

	public void setChannels(List<ChannelInfo> channels) {
		this.channels = channels;
	}

}
