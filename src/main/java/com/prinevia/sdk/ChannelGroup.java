package com.prinevia.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * A named group of channels with min and max counts and a sort index. The channel list is null
 * until setChannels is called.
 */
public class ChannelGroup implements Serializable {
	private String name;
	private int minCount;
	private int maxCount;
	private int sortIndex;
	private List<ChannelInfo> channels;

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public void setMinCount(int minCount) {
		this.minCount = minCount;
	}

	public List<ChannelInfo> getChannels() {
		return channels;
	}

	public void setChannels(List<ChannelInfo> channels) {
		this.channels = channels;
	}

}
